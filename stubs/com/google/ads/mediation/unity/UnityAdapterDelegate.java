// Stand-in for the Unity Ads mediation adapter's listener type: not the real SDK, which is not served here.
package com.google.ads.mediation.unity;

import com.unity3d.ads.UnityAds;

/** Listener for the Unity Ads mediation adapter. The stand-in never calls it. */
public interface UnityAdapterDelegate {
    void onUnityAdsError(UnityAds.UnityAdsError error, String message);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState state);

    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);

    /** The placement id the listener is for. */
    String getPlacementId();
}
