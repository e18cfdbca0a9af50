package com.mivadex.TrenchAssault;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.evriren.AMTActivity;
import com.facebook.internal.FacebookInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: reads the engine stand-in's lines from System.out and starts the app the way
 * Android does, driving the main looper while the game thread and background tasks run.
 */
public final class Engine {
    private static final List<String> msLines = new ArrayList<String>();
    private static boolean msInstalled = false;

    private Engine() {
    }

    static synchronized void install() {
        if (msInstalled) {
            return;
        }
        msInstalled = true;
        final PrintStream original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream mLine = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) throws IOException {
                original.write(b);
                if (b == '\n') {
                    String line = mLine.toString("UTF-8");
                    mLine.reset();
                    if (line.startsWith("engine: ")) {
                        synchronized (msLines) {
                            msLines.add(line.substring("engine: ".length()));
                        }
                    }
                } else {
                    mLine.write(b);
                }
            }
        }, true));
    }

    /** Forgets the lines seen so far. */
    static void clear() {
        synchronized (msLines) {
            msLines.clear();
        }
    }

    static List<String> lines() {
        synchronized (msLines) {
            return new ArrayList<String>(msLines);
        }
    }

    /** The lines that start with the given text. */
    static List<String> lines(String start) {
        List<String> found = new ArrayList<String>();
        for (String line : lines()) {
            if (line.startsWith(start)) {
                found.add(line);
            }
        }
        return found;
    }

    /** Runs the main looper in small steps until the condition holds, failing after ten seconds. */
    static void until(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what + "; engine lines: " + lines());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for an engine line starting with the given text and returns it. */
    static String await(final String start) {
        until("'" + start + "'", () -> !lines(start).isEmpty());
        return lines(start).get(0);
    }

    /** Runs the main looper for the given milliseconds of real and simulated time. */
    static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        until(ms + " ms", () -> System.currentTimeMillis() >= end);
    }

    static boolean splashVisible(AMTActivity activity) {
        View layout = activity.findViewById(activity.getRValue("id.myLayout"));
        return layout.findViewWithTag("AMTSplashScreen") != null;
    }

    /**
     * Sets the app up as Android does at its start and builds TAActivity. Android creates the
     * manifest's content providers when the app starts; Robolectric leaves that to the test. Play
     * services' advertising id service isn't here (Robolectric would bind any service and leave
     * Facebook's SDK waiting for it for ever).
     */
    static ActivityController<TAActivity> build() {
        install();
        clear();
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.mivadex.TrenchAssault.FacebookInitProvider");
        return Robolectric.buildActivity(TAActivity.class);
    }

    /** Starts TAActivity and waits until the engine is initialised and the splash is gone. */
    static ActivityController<TAActivity> start() {
        ActivityController<TAActivity> controller = build().setup();
        final TAActivity activity = controller.get();
        await("onActivate");
        until("the splash to go", () -> !splashVisible(activity));
        return controller;
    }

    /** Runs a call on the game thread and waits for it, as the engine calls AMTRoot. */
    static void onGameThread(final Runnable call) {
        final boolean[] done = { false };
        AMTActivity.get().runInGameThread(() -> {
            call.run();
            synchronized (done) {
                done[0] = true;
            }
        });
        until("the game thread", () -> {
            synchronized (done) {
                return done[0];
            }
        });
    }

}
