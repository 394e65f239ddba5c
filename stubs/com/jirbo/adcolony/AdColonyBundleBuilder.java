// Stand-in for the AdColony mediation adapter's AdColonyBundleBuilder: not the real SDK, which is not served here.
package com.jirbo.adcolony;

import android.os.Bundle;

/** Builds the network extras for an ad request: the zone id last set. */
public final class AdColonyBundleBuilder {
    private static String zoneId;

    private AdColonyBundleBuilder() {
    }

    public static void setZoneId(String id) {
        zoneId = id;
    }

    public static Bundle build() {
        Bundle extras = new Bundle();
        extras.putString("zone_id", zoneId);
        return extras;
    }
}
