/*
 * Supplies the GLSurfaceView's EGL context and records the EGL, display, config and context in
 * static fields. Static methods on another thread can then build a second context in the same
 * share group. createContext must run before createSharedContext can succeed. destroyContext
 * forgets the recorded context but not the shared one, which releaseSharedContext tears down. The
 * class lock guards these fields between the GL thread and the loading thread.
 */
package com.evriren;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Creates the game's GLES 2 context and keeps it, so that a loading thread can make a second
 * context sharing its objects current on itself.
 */
public class ContextFactory implements GLSurfaceView.EGLContextFactory {
    private static final String TAG = "ContextFactory";
    /**
     * EGL10 has no name for EGL_CONTEXT_CLIENT_VERSION, so its value is spelled out; the attribute
     * list asks for a version 2 context.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int[] msContextAttribs = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };

    private static EGL10 msEgl;
    private static EGLDisplay msDisplay;
    private static EGLConfig msConfig;
    private static EGLContext msContext;
    private static EGLContext msSharedContext;
    private static EGLSurface msSharedSurface;

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        // Made outside the lock, with no share context, so it starts the share group that the
        // loading context later joins.
        EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, msContextAttribs);
        synchronized (ContextFactory.class) {
            msEgl = egl;
            msDisplay = display;
            msConfig = config;
            msContext = context;
        }
        return context;
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        synchronized (ContextFactory.class) {
            // Only the recorded context is forgotten, so destroying an older context after a newer
            // one was recorded leaves the newer one in place.
            if (msContext == context) {
                msContext = null;
            }
        }
        egl.eglDestroyContext(display, context);
    }

    /**
     * Makes a context that shares the game's objects current on the calling thread, with a 1x1
     * pbuffer surface. False when there is no game context or EGL refuses.
     */
    public static synchronized boolean createSharedContext() {
        // Fails when no game context is recorded or a shared one already exists, so at most one
        // loading context exists at a time.
        if (msContext == null || msSharedContext != null) {
            return false;
        }
        EGLContext shared = msEgl.eglCreateContext(msDisplay, msConfig, msContext, msContextAttribs);
        if (shared == null || shared == EGL10.EGL_NO_CONTEXT) {
            AMTActivity.log(TAG, "eglCreateContext failed: " + msEgl.eglGetError());
            return false;
        }
        // EGL needs a surface to make a context current, and a 1x1 pbuffer gives one without a
        // window.
        EGLSurface surface = msEgl.eglCreatePbufferSurface(msDisplay, msConfig,
                new int[] { EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE });
        if (surface == null || surface == EGL10.EGL_NO_SURFACE
                || !msEgl.eglMakeCurrent(msDisplay, surface, surface, shared)) {
            AMTActivity.log(TAG, "Shared context can't be made current: " + msEgl.eglGetError());
            // On failure the surface, if made, and the context are destroyed, so nothing
            // half-built is recorded.
            if (surface != null && surface != EGL10.EGL_NO_SURFACE) {
                msEgl.eglDestroySurface(msDisplay, surface);
            }
            msEgl.eglDestroyContext(msDisplay, shared);
            return false;
        }
        msSharedContext = shared;
        msSharedSurface = surface;
        return true;
    }

    /**
     * Releases the loading context from the calling thread and destroys it.
     */
    public static synchronized boolean releaseSharedContext() {
        if (msSharedContext == null) {
            return false;
        }
        // Unbinding affects only the calling thread, so this must run on the thread that called
        // createSharedContext.
        msEgl.eglMakeCurrent(msDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        msEgl.eglDestroySurface(msDisplay, msSharedSurface);
        msEgl.eglDestroyContext(msDisplay, msSharedContext);
        msSharedContext = null;
        msSharedSurface = null;
        return true;
    }
}
