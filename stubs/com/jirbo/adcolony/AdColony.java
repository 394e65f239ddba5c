// Stand-in for the AdColony SDK's AdColony: not the real SDK, which is not served here.
package com.jirbo.adcolony;

import android.app.Activity;

public final class AdColony {
    private AdColony() {
    }

    /** Configure: does nothing. */
    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
    }

    /** Pause: does nothing. */
    public static void pause() {
    }

    /** Does nothing. */
    public static void resume(Activity activity) {
    }
}
