package com.brarato.oneway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

public class SplashScreenActivityTest extends GameTestBase {

    @Test
    public void showsVersionThenOpensMainMenuAfterDelay() {
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);

        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.versionID)).getText().toString());
        assertNotNull(LevelManager.peekInstance());

        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
