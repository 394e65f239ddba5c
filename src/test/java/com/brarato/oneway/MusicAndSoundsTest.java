/*
 * Opens the first level with the music or sound setting switched on or off, then checks the music
 * player's state through track changes and screen pause/resume, and which sound effects the game's
 * sound pool played.
 */
package com.brarato.oneway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;

public class MusicAndSoundsTest extends GameTestBase {

    /**
     * The setting is saved before the screen is built, so the screen sees it when it is created.
     */
    private ActivityController<GameActivity> level(String setting, boolean on) {
        LevelManager.getInstance(app).setSetting(app, setting, on);
        return firstLevel();
    }

    @Test
    public void musicPlaysTrackAfterTrackWhileOnAndFollowsTheScreen() {
        ActivityController<GameActivity> screen = level("SETTINGS_MUSIC_ENABLED", true);
        GameActivity game = screen.get();
        MediaPlayer first = game.musicPlayer;
        assertEquals(State.STARTED, shadowOf(first).getState());

        // When a track completes, that player ends and a new one starts with a different data
        // source, and game.musicPlayer then refers to the new one.
        shadowOf(first).invokeCompletionListener();
        MediaPlayer second = game.musicPlayer;
        assertEquals(State.END, shadowOf(first).getState());
        assertEquals(State.STARTED, shadowOf(second).getState());
        assertNotEquals(shadowOf(first).getDataSource(), shadowOf(second).getDataSource());

        // Pausing the screen pauses the current player, and resuming restarts it.
        screen.pause();
        assertEquals(State.PAUSED, shadowOf(second).getState());
        screen.resume();
        assertEquals(State.STARTED, shadowOf(second).getState());

        // With music off, no player is ever created, even across a pause and resume.
        assertNull(level("SETTINGS_MUSIC_ENABLED", false).pause().resume().get().musicPlayer);
    }

    /**
     * Opens the star dialog and clicks the given row of the USE_STARS dialog.
     */
    private static void pickStarRow(GameActivity game, int row) {
        clickStars(game);
        dialogRows(game, "USE_STARS").getChildAt(row).performClick();
        idle();
    }

    @Test
    public void clickStarAndRefusalSoundsPlayOnlyWhileSoundIsOn() {
        for (boolean on : new boolean[] {true, false}) {
            GameActivity game = level("SETTINGS_SOUND_ENABLED", on).get();
            // The star total is set after the screen is built, so exactly one star is available
            // for the two picks.
            LevelManager.totalStars = 1;
            // Each pass reads the pool of its own screen, so plays from the sound-on pass cannot
            // show up in the sound-off pass.
            ShadowSoundPool sounds = sounds(game);

            pickStarRow(game, 0);
            pickStarRow(game, 2);
            // Home is pressed as well, so the refusal, earned-star and click sounds are all
            // expected in the sound-on pass and none in the sound-off pass.
            game.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

            assertEquals(on, sounds.wasResourcePlayed(R.raw.ui_no));
            assertEquals(on, sounds.wasResourcePlayed(R.raw.earned_star));
            assertEquals(on, sounds.wasResourcePlayed(R.raw.ui_click));
        }
    }
}
