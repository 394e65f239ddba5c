// Stand-in for Google Play Games services' Player: not the real SDK, which is not served here.
package com.google.android.gms.games;

import android.net.Uri;

/** The one local player the stand-in signs in. */
public class Player {
    public static final String LOCAL_ID = "local_player";
    public static final String LOCAL_NAME = "Player";
    /** The local player's icon, small and hi-res alike: the platform's default app icon. */
    public static final String LOCAL_ICON = "android.resource://android/drawable/sym_def_app_icon";

    Player() {
    }

    /** Player id. */
    public String getPlayerId() {
        return LOCAL_ID;
    }

    /** Display name. */
    public String getDisplayName() {
        return LOCAL_NAME;
    }

    /** Icon image. */
    public Uri getIconImageUri() {
        return Uri.parse(LOCAL_ICON);
    }

    /** High-resolution icon image (the same one). */
    public Uri getHiResImageUri() {
        return Uri.parse(LOCAL_ICON);
    }
}
