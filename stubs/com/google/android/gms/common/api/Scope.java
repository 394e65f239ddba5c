// Stand-in for a Google Play services sign-in scope: not the real SDK, which is not served here.
package com.google.android.gms.common.api;

/** Names a permission that a GoogleApiClient asks for. Carries nothing. */
public final class Scope {
    public Scope() {
    }
}
