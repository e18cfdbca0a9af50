// Stand-in for the Google Mobile Ads SDK (AdMob), which these machines lack: loads a pretend
// rewarded video and "plays" it, posting every listener call to the main looper. Playback
// callbacks are queued one at a time and wait while the ad is paused.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayDeque;
import java.util.function.Consumer;

public class RewardedVideoAd {
    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    private static final RewardItem REWARD = new RewardItem() {
        @Override
        public String getType() {
            return "coins";
        }

        @Override
        public int getAmount() {
            return 1;
        }
    };

    private static boolean msViewerLeavesEarly = false;
    private static boolean msNextLoadFails = false;

    private final ArrayDeque<Consumer<RewardedVideoAdListener>> mPlayback = new ArrayDeque<>();
    private RewardedVideoAdListener mListener;
    private boolean mLoaded = false;
    private boolean mPaused = false;
    private boolean mStepPosted = false;

    /**
     * Test hook: whether the viewer of the next ad that starts playing closes it before the end.
     * It applies to that one ad only; later ads are watched to the end again.
     */
    public static void setViewerLeavesEarly(boolean leavesEarly) {
        msViewerLeavesEarly = leavesEarly;
    }

    /** Test hook: whether the next load fails, as on a brief network loss; later loads succeed again. */
    public static void setNextLoadFails(boolean fails) {
        msNextLoadFails = fails;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void loadAd(String unitId, AdRequest request) {
        boolean succeeds = MobileAds.isInitialized() && unitId != null && !unitId.isEmpty() && !msNextLoadFails;
        msNextLoadFails = false;
        post(() -> {
            if (succeeds) {
                mLoaded = true;
                tell(RewardedVideoAdListener::onRewardedVideoAdLoaded);
            } else {
                tell(l -> l.onRewardedVideoAdFailedToLoad(ERROR_CODE_INVALID_REQUEST));
            }
        });
    }

    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        boolean leavesEarly = msViewerLeavesEarly;
        msViewerLeavesEarly = false;

        mPlayback.add(RewardedVideoAdListener::onRewardedVideoAdOpened);
        mPlayback.add(RewardedVideoAdListener::onRewardedVideoStarted);
        if (!leavesEarly) {
            mPlayback.add(RewardedVideoAdListener::onRewardedVideoCompleted);
            mPlayback.add(l -> l.onRewarded(REWARD));
        }
        mPlayback.add(RewardedVideoAdListener::onRewardedVideoAdClosed);
        postNextStep();
    }

    public void pause(Context context) {
        mPaused = true;
    }

    public void resume(Context context) {
        mPaused = false;
        postNextStep();
    }

    private void postNextStep() {
        if (mPaused || mStepPosted || mPlayback.isEmpty()) {
            return;
        }
        mStepPosted = true;
        post(() -> {
            mStepPosted = false;
            if (mPaused) {
                // resume() posts this step again.
                return;
            }
            tell(mPlayback.poll());
            postNextStep();
        });
    }

    private void tell(Consumer<RewardedVideoAdListener> call) {
        if (mListener != null) {
            call.accept(mListener);
        }
    }

    private static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
