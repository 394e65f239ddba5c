package com.brarato.oneway;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.games.Games;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

/**
 * Each test starts as a fresh install: the game keeps its state in statics that outlive one test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

    @Before
    public void freshInstall() throws Exception {
        Field instance = LevelManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        LevelManager.totalStars = 0;
        LevelManager.adsInitialized = false;
        LevelManager.adsEnabled = false;
        Games.Achievements.unlocked.clear();
        InAppBillingService.reset();
        // The host's part: a device can play the game's sounds.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
