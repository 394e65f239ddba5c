// Stand-in for Google Play services' ConnectionResult: not the real SDK, which is not served here.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/** Why a connection attempt failed. The stand-in client never fails; tests may build one. */
public class ConnectionResult {
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int RESOLUTION_REQUIRED = 6;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    /** Whether a resolution can be started; the stand-in has none. */
    public boolean hasResolution() {
        return false;
    }

    /** The error code. */
    public int getErrorCode() {
        return errorCode;
    }

    /** There is never a resolution to start, so this always throws. */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution for error " + errorCode);
    }

    @Override
    public String toString() {
        return "ConnectionResult(" + errorCode + ")";
    }
}
