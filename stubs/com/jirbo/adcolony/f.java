// Stand-in for the AdColony SDK's configure entry point (shrunk name f): not the real SDK, which is not served here.
package com.jirbo.adcolony;

import android.app.Activity;

public final class f {
    private f() {
    }

    /** Configure: does nothing. */
    public static void a(Activity activity, String clientOptions, String appId, String zoneId) {
    }
}
