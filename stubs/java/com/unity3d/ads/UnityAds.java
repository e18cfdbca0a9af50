// Stand-in for the Unity Ads SDK, which these machines lack: after initialize() with a game id a
// pretend ad becomes ready; show() "plays" it and readies the next one. Every listener call is
// posted to the main looper. All state is static, as in the SDK; tests reset it.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public final class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, INITIALIZE_FAILED, INVALID_ARGUMENT, SHOW_ERROR }

    private static final String PLACEMENT_ID = "rewardedVideo";

    private static IUnityAdsListener msListener = null;
    private static boolean msInitialized = false;
    private static boolean msReady = false;
    private static boolean msViewerSkips = false;
    // Bumped by resetForTests() so callbacks posted before a reset are dropped.
    private static int msGeneration = 0;

    private UnityAds() {
    }

    /**
     * Test hook: whether the viewer of the next ad that starts playing skips it. It applies to
     * that one ad only; later ads are watched to the end again.
     */
    public static void setViewerSkips(boolean skips) {
        msViewerSkips = skips;
    }

    /** Test hook: forgets the listener, readiness, viewer setting and any pending callbacks. */
    public static void resetForTests() {
        msListener = null;
        msInitialized = false;
        msReady = false;
        msViewerSkips = false;
        msGeneration++;
    }

    public static boolean isSupported() {
        return true;
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener,
            boolean testMode) {
        msListener = listener;
        msReady = false;
        msInitialized = gameId != null && !gameId.isEmpty();
        if (msInitialized) {
            readyLater();
        } else {
            later(() -> tell(l -> l.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT,
                    "game id is empty")));
        }
    }

    public static void setDebugMode(boolean debugMode) {
        // Only affects logging in the real SDK; nothing to do here.
    }

    public static boolean isReady() {
        return msReady;
    }

    public static void show(Activity activity) {
        if (!msReady) {
            UnityAdsError error = msInitialized ? UnityAdsError.SHOW_ERROR
                    : UnityAdsError.NOT_INITIALIZED;
            later(() -> tell(l -> l.onUnityAdsError(error, "no ad is ready to show")));
            return;
        }
        msReady = false;
        FinishState result = msViewerSkips ? FinishState.SKIPPED : FinishState.COMPLETED;
        msViewerSkips = false;

        later(() -> tell(l -> l.onUnityAdsStart(PLACEMENT_ID)));
        later(() -> tell(l -> l.onUnityAdsFinish(PLACEMENT_ID, result)));
        readyLater();
    }

    private static void readyLater() {
        later(() -> {
            msReady = true;
            tell(l -> l.onUnityAdsReady(PLACEMENT_ID));
        });
    }

    private static void tell(Consumer<IUnityAdsListener> call) {
        if (msListener != null) {
            call.accept(msListener);
        }
    }

    private static void later(Runnable action) {
        int generation = msGeneration;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (generation == msGeneration) {
                action.run();
            }
        });
    }
}
