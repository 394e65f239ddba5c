// Stand-in for Google Mobile Ads' MobileAds: not the real SDK, which is not served here.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

/** SDK entry points. */
public final class MobileAds {
    private MobileAds() {
    }

    /** Does nothing. */
    public static void initialize(Context context, String appId) {
    }

    /** A new local rewarded video. */
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
