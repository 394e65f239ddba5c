// Stand-in for the AdColony SDK's AdColony: not the real SDK, which is not served here.
package com.jirbo.adcolony;

import android.app.Activity;

public final class AdColony {
    private AdColony() {
    }

    /** Pause: does nothing. */
    public static void c() {
    }

    /** Does nothing. */
    public static void resume(Activity activity) {
    }
}
