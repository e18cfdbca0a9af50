// Stand-in for the Google Mobile Ads SDK (AdMob), which these machines lack: an ad request that
// carries nothing; it only has to exist for RewardedVideoAd.loadAd().
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
