package com.mivadex.TrenchAssault;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start under Robolectric (README): builds TAActivity, waits until the engine is
 * initialised and the splash is gone, then pauses, resumes, stops and destroys it. The engine
 * stand-in prints each call it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        ActivityController<TAActivity> app = Engine.start();
        assertFalse(Engine.splashVisible(app.get()));
        app.pause();
        Engine.await("onDeactivate");
        app.resume();
        app.stop();
        Engine.await("onEnterBackground");
        app.destroy();
        Engine.await("shutdown");
    }
}
