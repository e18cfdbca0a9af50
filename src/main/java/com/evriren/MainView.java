/*
 * Configures a GLES 2 surface with ContextFactory, so a loading context can share this view's
 * context. Its renderer passes size changes to the engine and calls AMTRoot.process each frame.
 * Frame processing waits on mGameInitialized, which onGameReadyToStart sets on the GL thread right
 * after gameInit. Touch data is copied on the UI thread and queued to the GL thread.
 */
package com.evriren;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's surface. Its GL thread is the game thread: runInGameThread queues work on it, and
 * its renderer drives the engine once gameInit has run there.
 */
public class MainView extends GLSurfaceView {
    private static final String TAG = "MainView";

    /**
     * Set and read on the GL thread, by the queued init runnable and by onDrawFrame.
     */
    boolean mGameInitialized = false;

    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setEGLContextFactory(new ContextFactory());
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                AMTRoot.onSurfaceChanged(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                if (mGameInitialized) {
                    AMTRoot.process();
                }
            }
        });
    }

    /**
     * Hands every pointer's position and the raw action to the engine on the game thread.
     */
    public boolean dumpEvent(MotionEvent event) {
        // Coordinates are copied now because the MotionEvent can be recycled once this returns,
        // before the queued runnable runs.
        final int count = event.getPointerCount();
        final float[] x = new float[count];
        final float[] y = new float[count];
        for (int i = 0; i < count; ++i) {
            x[i] = event.getX(i);
            y[i] = event.getY(i);
        }
        // getAction keeps the pointer index bits along with the action code, so the engine
        // receives both.
        final int action = event.getAction();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                AMTRoot.onInputEvent(x, count, y, count, action);
            }
        });
        return true;
    }

    public void onGameReadyToStart() {
        AMTActivity.log(TAG, "onGameReadyToStart");
        queueEvent(new Runnable() {
            @Override
            public void run() {
                AMTActivity activity = AMTActivity.get();
                if (activity != null) {
                    activity.gameInit();
                    // Set only after gameInit returns and only when an activity exists; otherwise
                    // frames keep skipping process.
                    mGameInitialized = true;
                }
            }
        });
    }
}
