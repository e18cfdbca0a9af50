// Stand-in for the Google Mobile Ads SDK (AdMob), which these machines lack: the reward handed to
// RewardedVideoAdListener.onRewarded() when a video is watched to the end.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
