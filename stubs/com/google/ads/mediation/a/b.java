// Stand-in for the Unity Ads mediation adapter's listener type (shrunk name a.b): not the real SDK, which is not served here.
package com.google.ads.mediation.a;

import com.unity3d.ads.UnityAds;

/** Listener for the Unity Ads mediation adapter. The stand-in never calls it. */
public interface b {
    void onUnityAdsError(UnityAds.UnityAdsError error, String message);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState state);

    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);

    /** The placement id the listener is for. */
    String a();
}
