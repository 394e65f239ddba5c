// Stand-in for the Unity Ads mediation adapter's initializer: not the real SDK, which is not served here.
package com.google.ads.mediation.unity;

import android.app.Activity;

public final class UnitySingleton {
    private UnitySingleton() {
    }

    /** Initialize with a listener and game id: does nothing. */
    public static void initializeUnityAds(UnityAdapterDelegate delegate, Activity activity, String gameId) {
    }
}
