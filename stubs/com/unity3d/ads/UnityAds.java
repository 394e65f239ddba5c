// Stand-in for the Unity Ads SDK's UnityAds: not the real SDK, which is not served here.
package com.unity3d.ads;

/** Holds only the two enum types the game's listener names; no values are called. */
public final class UnityAds {
    private UnityAds() {
    }

    public enum UnityAdsError {
    }

    public enum FinishState {
    }
}
