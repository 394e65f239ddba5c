// Stand-in for Google Play Games services' Games entry point: not the real SDK, which is not served here.
package com.google.android.gms.games;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

/** Entry points of the games service, answered locally. */
public final class Games {

    /** The games service, for GoogleApiClient.Builder.addApi(Api). */
    public static final Api API = new Api();

    /** The games scope, for GoogleApiClient.Builder.addScope(Scope). */
    public static final Scope SCOPE_GAMES = new Scope();

    private Games() {
    }

    /** Where popups would be shown; the stand-in shows none. */
    public static void setViewForPopups(GoogleApiClient client, View view) {
    }

    public static final class Players {
        private static final Player LOCAL = new Player();

        private Players() {
        }

        /** The local player while the client is connected, else null. */
        public static Player getCurrentPlayer(GoogleApiClient client) {
            return client.isConnected() ? LOCAL : null;
        }
    }

    public static final class Achievements {
        /** Action of the achievements-screen intent. */
        public static final String SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

        /** Every id unlocked while connected, in call order (one entry per call). */
        public static final List<String> unlocked = new ArrayList<String>();

        private Achievements() {
        }

        /** An intent for the achievements screen. */
        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent(SHOW_ACHIEVEMENTS);
        }

        /** Unlocks achievement id: recorded in {@link #unlocked} if connected, else ignored. */
        public static void unlock(GoogleApiClient client, String id) {
            if (client.isConnected()) {
                unlocked.add(id);
            }
        }
    }
}
