/*
 * Robolectric tests that start TAActivity through Engine and check both the engine lines it prints
 * and the Android state it leaves. They cover start-up arguments, lifecycle events, background
 * processing, touch input, dialogs, intents and text rendering. They also check device facts and
 * Firebase analytics. Most engine calls here run on the UI thread; renderText runs on the game
 * thread through Engine.onGameThread. The @After hook clears multiplayerNeedRunInBg so the
 * background test's setting cannot reach later tests.
 */
package com.mivadex.TrenchAssault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Start, lifecycle, input, UI calls and device facts. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @After
    public void clearProperties() {
        System.clearProperty("multiplayerNeedRunInBg");
    }

    @Test
    public void startHandsPathsAndIdsToTheEngineAndShowsLoadingProgress() {
        TAActivity activity = Engine.start().get();
        String init = Engine.await("init ");
        // Fields are split on spaces; the test reads the APK path at 1, files dir at 3, cache dir
        // at 5, device id at 7 and a 36-character hex-and-dash id at 8.
        String[] args = init.split(" ");
        assertEquals(activity.getApplicationInfo().sourceDir, args[1]);
        assertEquals(activity.getFilesDir().getAbsolutePath(), args[3]);
        assertEquals(activity.getCacheDir().getAbsolutePath(), args[5]);
        assertEquals(activity.getDeviceID(), args[7]);
        assertTrue(args[8].matches("[0-9a-f-]{36}"));
        assertEquals(Engine.lines("onActivate").size(), 1);

        // Progress is in hundredths of a percent: 4550 is 45.5% and shows as 45%, the fraction
        // dropped.
        AMTRoot.onInitialLoadingProgress(4550);
        // The label update is posted, so the looper runs before the text is read.
        Engine.run(20);
        TextView loadingText = activity.findViewById(R.id.loadingText);
        assertEquals("Loading 45%", loadingText.getText().toString());
    }

    /** A start task already posted when the activity finishes runs after the teardown. */
    @Test
    public void startTasksLeftWhenTheActivityFinishesEarlyDoNothing() {
        // Only create() runs, so the activity is never started or resumed and the start tasks stay
        // queued on the main looper.
        ActivityController<TAActivity> app = Engine.build().create();
        // The tasks up to the game center's have run; the expansion manager's is posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        app.get().finish();
        app.pause();
        // idle() runs the teardown that the game thread posts without moving the clock.
        long deadline = System.currentTimeMillis() + 10000;
        // The wall-clock deadline stops an endless loop if the teardown never comes; the assert
        // below then fails.
        while (AMTActivity.get() != null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(AMTActivity.get());
        // Running what is left on the looper after the teardown must not reach init.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(Engine.lines("init").isEmpty());
    }

    @Test
    public void nativeCoreIsExtractedFromTheApk() throws IOException {
        TAActivity activity = Engine.start().get();
        File apk = new File(activity.getCacheDir(), "test.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The entry sits under the device's ABI folder, where loadSharedLibrary looks for it.
            zip.putNextEntry(new ZipEntry("lib/" + Build.CPU_ABI + "/libcore.so"));
            zip.write("not a library".getBytes());
        }
        // Pointing sourceDir at the test zip makes loadSharedLibrary read from it.
        activity.getApplicationContext().getApplicationInfo().sourceDir = apk.getPath();

        try {
            activity.loadSharedLibrary("core");
            fail("a file that is no library can't load");
        } catch (UnsatisfiedLinkError expected) {
            File extracted = new File(activity.getFilesDir(), "libcore.so");
            assertEquals("not a library", new String(Files.readAllBytes(extracted.toPath())));
        }
        try {
            // The zip has no entry for this name, so the call must throw IOException.
            activity.loadSharedLibrary("missing");
            fail("a library missing from the APK must fail");
        } catch (IOException expected) {
        }
    }

    @Test
    public void lifecycleReachesTheEngine() {
        ActivityController<TAActivity> app = Engine.start();
        Engine.clear();
        app.pause();
        Engine.await("onDeactivate");
        app.resume();
        Engine.await("onActivate");
        // Pause then stop gives onEnterBackground; coming back through restart, start and resume
        // gives onResumeForeground.
        app.pause().stop();
        Engine.await("onEnterBackground");
        app.restart().start().resume();
        Engine.await("onResumeForeground");
        app.get().onBackPressed();
        Engine.await("onBackBtnPressed");
        // exitApp finishes the activity; the shutdown line is awaited after the pause that
        // follows, then AMTActivity.get must turn null.
        AMTRoot.exitApp();
        assertTrue(app.get().isFinishing());
        app.pause();
        Engine.await("shutdown");
        Engine.until("the teardown", () -> AMTActivity.get() == null);
    }

    @Test
    public void engineKeepsRunningInTheBackgroundUntilResume() {
        ActivityController<TAActivity> app = Engine.start();
        // Set after start and before the pause; with it the engine must print at least three
        // process lines while deactivated.
        System.setProperty("multiplayerNeedRunInBg", "30");
        app.pause();
        Engine.await("onDeactivate");
        Engine.until("background processing", () -> Engine.lines("process").size() >= 3);
        app.resume();
        Engine.await("onActivate");
        // After 100 ms for the resume to settle, 200 ms more must add no process lines, so
        // background processing has stopped.
        Engine.run(100);
        int processed = Engine.lines("process").size();
        Engine.run(200);
        assertEquals(processed, Engine.lines("process").size());
    }

    @Test
    public void touchesAndUiCallsReachTheEngineAndAndroid() {
        TAActivity activity = Engine.start().get();
        View mainView = activity.findViewById(R.id.mainview);
        long now = SystemClock.uptimeMillis();
        // A single down at x 12, y 34 must arrive as the line asserted below.
        mainView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 12, 34, 0));
        assertEquals("onInputEvent [12] 1 [34] 1 0", Engine.await("onInputEvent"));

        // Turning background mode off must set keep-screen-on on the main view.
        AMTRoot.deviceBGModeEnable(false);
        assertTrue(mainView.getKeepScreenOn());
        AMTRoot.setWaitDialogVisible(true);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        AMTRoot.setWaitDialogVisible(false);
        assertFalse(wait.isShowing());

        AMTRoot.showMessageBox("Title", "Message", 77);
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Message", shadowOf(box).getMessage().toString());
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("onMessageBoxClosed 77", Engine.await("onMessageBoxClosed"));

        AMTRoot.openURL("https://example.org/news");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/news", view.getDataString());
        assertTrue(AMTRoot.sendEmail("a@example.org", "Subject", "Text"));
        // sendEmail starts a chooser, so the send intent is read from the chooser's EXTRA_INTENT.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("a@example.org", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Subject", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void renderTextLaysOutLinesWithinTheWidth() {
        Engine.start();
        byte[] text = "one two three four five six".getBytes();
        boolean[] rendered = new boolean[2];
        // Width 0 keeps the text on one line; the second call gives width 60 and other flags, and
        // field 2 of its line (width) must be at most 60 while field 3 (height) exceeds twice the
        // one-line height.
        Engine.onGameThread(() -> rendered[0] = AMTRoot.renderText(text, false, 0, "none", 20, 0xFFFFFF, 0, 0, false, false, false, false));
        String[] oneLine = Engine.await("onRenderTextComplete").split(" ");
        Engine.clear();
        Engine.onGameThread(() -> rendered[1] = AMTRoot.renderText(text, false, 60, "none", 20, 0xFFFFFF, 0, 0, true, false, false, true));
        String[] wrapped = Engine.await("onRenderTextComplete").split(" ");
        assertTrue(rendered[0] && rendered[1]);
        assertEquals("bitmap", oneLine[1]);
        assertTrue(Integer.parseInt(wrapped[2]) <= 60);
        assertTrue(Integer.parseInt(wrapped[3]) > 2 * Integer.parseInt(oneLine[3]));
        // Empty text must render nothing and return false.
        Engine.onGameThread(() -> rendered[0] = AMTRoot.renderText(new byte[0], false, 60, "none", 20, 0, 0, 0, false, false, false, false));
        assertFalse(rendered[0]);
        // Underline 1 must draw more pixels than none, and a repeat without it must match the
        // first count, so a plain render after an underlined one draws the same pixels as before.
        int plain = inkOf(text, 0);
        assertTrue(inkOf(text, 1) > plain);
        assertEquals(plain, inkOf(text, 0));
    }

    /** Renders the text on one line and counts the drawn pixels of the shared text bitmap. */
    private static int inkOf(byte[] text, int underline) {
        Engine.onGameThread(() -> AMTRoot.renderText(text, false, 0, "none", 20, 0xFFFFFF, underline, 0, false, false, false, false));
        // msTextBitmap is a private static field of AMTRoot, read by reflection, holding the last
        // rendered text.
        Bitmap bitmap = ReflectionHelpers.getStaticField(AMTRoot.class, "msTextBitmap");
        int ink = 0;
        for (int y = 0; y < bitmap.getHeight(); ++y) {
            for (int x = 0; x < bitmap.getWidth(); ++x) {
                ink += Color.alpha(bitmap.getPixel(x, y)) != 0 ? 1 : 0;
            }
        }
        return ink;
    }

    @Test
    public void deviceFactsAndAnalytics() {
        TAActivity activity = Engine.start().get();
        // Params 1, 5, 6 and 9 are checked as the OS name, language_country, package name and an
        // empty string.
        assertEquals("androidOS", AMTRoot.getPlatformParam(1));
        assertEquals(Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry(), AMTRoot.getPlatformParam(5));
        assertEquals("com.mivadex.TrenchAssault", AMTRoot.getPlatformParam(6));
        assertEquals("", AMTRoot.getPlatformParam(9));
        assertEquals(Locale.getDefault().getLanguage(), AMTRoot.getLanguage());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi must map to 1, any other active network to 2, and no network to 0.
        assertEquals(connectivity.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2, AMTRoot.getNetType());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(0, AMTRoot.getNetType());
        assertTrue(AMTRoot.getTotalRAMkB() > 0);
        ShadowStatFs.registerStats(activity.getFilesDir(), 100, 20, 10);
        // registerStats gives 100 total, 20 free and 10 available blocks; only the available ones
        // count, so 10 blocks times the block size is expected, and a null path gives -1.
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, AMTRoot.getAvailableStorageSpace(activity.getFilesDir().getPath()));
        assertEquals(-1, AMTRoot.getAvailableStorageSpace(null));
        // getUUID must return a new id on each call, while getDeviceID stays the same.
        assertNotEquals(AMTRoot.getUUID(), AMTRoot.getUUID());
        assertEquals(activity.getDeviceID(), activity.getDeviceID());
        assertFalse(AMTRoot.createContextForLoading());
        assertFalse(AMTRoot.releaseContextForLoading());

        AMTRoot.logFirebaseEvent("level", "step", "won", "extra");
        AMTRoot.setFirebaseParam("team", "red");
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        assertTrue(analytics.getLoggedEvents().contains("level step=won step_additional=extra"));
        // The start-up step is logged without any call here, as group start_game with
        // platform_init set to on_create.
        assertTrue(analytics.getLoggedEvents().contains("start_game platform_init=on_create"));
        assertEquals("red", analytics.getUserProperty("team"));
        assertEquals(activity.getDeviceID().length(), 36);
    }
}
