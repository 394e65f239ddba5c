/*
 * Checks that the splash screen shows the version, creates the LevelManager, starts nothing before
 * 1100 ms of frames, and then opens the main menu and finishes after 100 more.
 */
package com.brarato.oneway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashScreenActivityTest extends GameTestBase {

    @Test
    public void showsVersionThenOpensMainMenuAfterDelay() {
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);

        assertEquals("Version 1.0", text(splash, R.id.versionID));
        assertNotNull(LevelManager.peekInstance());

        frames(1100);
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        frames(100);
        assertOpened(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
    }
}
