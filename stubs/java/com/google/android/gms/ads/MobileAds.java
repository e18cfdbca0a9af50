// Stand-in for the Google Mobile Ads SDK (AdMob), which these machines lack: remembers the app id
// given to initialize() and hands out rewarded video ads that load only once it is set.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {
    private static String msAppId = "";

    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
        msAppId = appId == null ? "" : appId;
    }

    /** Whether initialize() was last given a non-empty app id; RewardedVideoAd asks this. */
    public static boolean isInitialized() {
        return !msAppId.isEmpty();
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
