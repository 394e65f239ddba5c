// Stand-in for a Google Play services API token: not the real SDK, which is not served here.
package com.google.android.gms.common.api;

/** Names a service that a GoogleApiClient is built to use. Carries nothing. */
public final class Api {
    public Api() {
    }
}
