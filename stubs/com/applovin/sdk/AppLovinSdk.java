// Stand-in for the AppLovin SDK's AppLovinSdk: not the real SDK, which is not served here.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {
    private AppLovinSdk() {
    }

    /** Does nothing. */
    public static void initializeSdk(Context context) {
    }
}
