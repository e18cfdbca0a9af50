/*
 * Robolectric tests of rewarded ads driven through AMTRoot on the game thread, checked by the
 * onAdPrepared and onAdReward lines the engine prints. Service parameters come from system
 * properties whose suffix is the type's ordinal; tests set them after start and tearDown clears
 * them. setUp resets the SDK test switches, so each test begins with loads succeeding and viewers
 * watching to the end.
 */
package com.mivadex.TrenchAssault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evriren.AMTRoot;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.unity3d.ads.UnityAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Rewarded ads: AdMob is type 0, Unity type 1. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String ADMOB = "getAdServiceParams.0";
    private static final String UNITY = "getAdServiceParams.1";

    @Before
    public void setUp() {
        UnityAds.resetForTests();
        RewardedVideoAd.setViewerLeavesEarly(false);
        RewardedVideoAd.setNextLoadFails(false);
    }

    @After
    public void tearDown() {
        System.clearProperty(ADMOB);
        System.clearProperty(UNITY);
    }

    private static ActivityController<TAActivity> startWithAdMob() {
        ActivityController<TAActivity> app = Engine.start();
        // Before the '|' is the app id, which must equal the admob_app_id resource for AdMob to
        // prepare; after it is the unit id, as AdServicesHelper splits the string.
        System.setProperty(ADMOB, app.get().getString(R.string.admob_app_id) + "|unit");
        return app;
    }

    private static void prepare(int[] types, int cb) {
        Engine.onGameThread(() -> AMTRoot.prepareAd(types, cb));
    }

    private static String reward(Runnable call) {
        // Clearing first makes await return this call's reward line and not one left from an
        // earlier show.
        Engine.clear();
        Engine.onGameThread(call);
        return Engine.await("onAdReward");
    }

    @Test
    public void preparedAdsPlayAndReward() {
        startWithAdMob();
        System.setProperty(UNITY, "game");
        // A second request for a type still loading is answered too.
        Engine.onGameThread(() -> {
            AMTRoot.prepareAd(new int[] { 0, 1 }, 7);
            AMTRoot.prepareAd(new int[] { 0 }, 6);
        });
        Engine.await("onAdPrepared 0 true 6");
        Engine.await("onAdPrepared 0 true 7");
        Engine.await("onAdPrepared 1 true 7");
        // The type list is an order of preference: with both prepared, Unity (1) comes first and
        // plays, returning the requested 50 with address 8.
        assertEquals("onAdReward 1 50 8", reward(() -> AMTRoot.showAd(50, new int[] { 1, 0 }, 8)));
        RewardedVideoAd.setViewerLeavesEarly(true);
        // A viewer leaving early still gets an answer, with reward 0.
        assertEquals("onAdReward 0 0 9", reward(() -> AMTRoot.showAd(50, new int[] { 0, 1 }, 9)));
        UnityAds.setViewerSkips(true);
        assertEquals("onAdReward 1 0 10", reward(() -> AMTRoot.showAd(50, new int[] { 1 }, 10)));
    }

    /** An AdMob app id other than the admob_app_id resource, and no Unity game id. */
    @Test
    public void withoutValidParamsNothingPreparesAndShowStillAnswers() {
        Engine.start();
        System.setProperty(ADMOB, "ca-app-pub-1~1|unit");
        prepare(new int[] { 0, 1 }, 3);
        Engine.await("onAdPrepared 0 false 3");
        Engine.await("onAdPrepared 1 false 3");
        // showAd below passes address 0, and the expected line carries 4, the address set here.
        Engine.onGameThread(() -> AMTRoot.setAdRewardCallback(4));
        assertEquals("onAdReward 0 0 4", reward(() -> AMTRoot.showAd(20, new int[] { 0, 1 }, 0)));
    }

    @Test
    public void failedLoadIsRetriedOnTheNextPrepare() {
        startWithAdMob();
        // Only the next load fails, so the second prepare loads again and succeeds.
        RewardedVideoAd.setNextLoadFails(true);
        prepare(new int[] { 0 }, 1);
        Engine.await("onAdPrepared 0 false 1");
        prepare(new int[] { 0 }, 2);
        Engine.await("onAdPrepared 0 true 2");
    }

    @Test
    public void pausedVideoHoldsItsCallbacksUntilResume() {
        ActivityController<TAActivity> app = startWithAdMob();
        prepare(new int[] { 0 }, 1);
        Engine.await("onAdPrepared 0 true 1");
        Engine.clear();
        // Called on the UI thread, so the video starts before the pause.
        AMTRoot.showAd(30, new int[] { 0 }, 2);
        // The video is already showing when the pause comes; 300 ms of looper time then must add
        // no reward line until resume.
        app.pause();
        Engine.run(300);
        assertTrue(Engine.lines("onAdReward").isEmpty());
        app.resume();
        assertEquals("onAdReward 0 30 2", Engine.await("onAdReward"));
    }

    @Test
    public void appsFlyerUidIsStable() {
        Engine.start();
        String[] uid = new String[2];
        Engine.onGameThread(() -> {
            uid[0] = AMTRoot.appsFlyerGetUID();
            uid[1] = AMTRoot.appsFlyerGetUID();
        });
        // Two calls in one game-thread run must return the same non-empty id.
        assertFalse(uid[0].isEmpty());
        assertEquals(uid[0], uid[1]);
    }
}
