// Stand-in for Google Mobile Ads' RewardedVideoAd: not the real SDK, which is not served here.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

/**
 * A local rewarded video. loadAd is loaded at once (listener told onRewardedVideoAdLoaded);
 * show() of a loaded video tells opened, started, onRewarded(RewardItem.AMOUNT) and closed, in
 * that order, and is no longer loaded from the moment it opens.
 */
public class RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public RewardedVideoAd() {
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        loaded = true;
        if (listener != null) {
            listener.onRewardedVideoAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        // Not loaded any more before the callbacks, so a reload from onRewardedVideoAdClosed loads anew.
        loaded = false;
        RewardedVideoAdListener l = listener;
        if (l == null) {
            return;
        }
        l.onRewardedVideoAdOpened();
        l.onRewardedVideoStarted();
        l.onRewarded(new RewardItem(RewardItem.AMOUNT));
        l.onRewardedVideoAdClosed();
    }

    public void pause(Context context) {
    }

    public void resume(Context context) {
    }

    /** Drops the listener and any loaded video. */
    public void destroy(Context context) {
        listener = null;
        loaded = false;
    }
}
