// Stand-in for the Unity Ads mediation adapter's initializer (shrunk name a.d): not the real SDK, which is not served here.
package com.google.ads.mediation.a;

import android.app.Activity;

public final class d {
    private d() {
    }

    /** Initialize with a listener and game id: does nothing. */
    public static void a(b listener, Activity activity, String gameId) {
    }
}
