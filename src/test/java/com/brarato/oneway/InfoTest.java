/*
 * Checks the info screen's outgoing intents. Each link label starts a view intent, the mail label
 * wraps a send intent in a chooser, and home asks to go up to the main menu. Further cases check
 * that a device with no mail app gets a snackbar, and that the settings and info screens still
 * work after the process ended.
 */
package com.brarato.oneway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InfoTest extends GameTestBase {

    @Test
    public void linksOpenTheirPagesMailOpensChooserAndUpReturns() {
        // The manager is created first, as it would be after the main menu ran.
        LevelManager.getInstance(app);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();

        click(info, R.string.info_music);
        // Intents are taken off the started-activity queue in launch order, so each click is
        // checked against its own intent.
        Intent page = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.soundimage.org", page.getDataString());
        click(info, R.string.info_website);
        assertEquals("http://www.developer.example", shadowOf(info).getNextStartedActivity().getDataString());

        click(info, R.string.info_mail);
        Intent chooser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real mail intent in EXTRA_INTENT, so type and recipient are
        // checked there.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"support@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // up returns the intent the screen passed to navigateUpTo, which must name the main menu.
        assertEquals(MainActivity.class.getName(), up(info).getComponent().getClassName());
    }

    @Test
    public void mailWithoutMailAppShowsSnackbar() {
        LevelManager.getInstance(app);
        // With activity checking on, starting an intent that no registered activity resolves
        // throws, which is the condition that makes the screen show its snackbar.
        shadowOf(app).checkActivities(true);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();

        click(info, R.string.info_mail);
        // idle lets the snackbar be added before its text is read.
        idle();

        assertEquals("No email clients installed...", text(info, android.support.design.R.id.snackbar_text));
    }

    @Test
    public void settingsAndInfoWorkWhenReopenedAfterTheProcessEnded() throws Exception {
        // No getInstance call comes first, so the settings screen opens with no manager yet; the
        // sounds switch starts checked.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((SwitchCompat) settings.findViewById(R.id.setting_enable_sounds)).isChecked());

        // The process ends between the two screens, so the info screen also opens without a
        // manager instance.
        killProcess();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        click(info, R.string.info_website);
        assertEquals("http://www.developer.example", shadowOf(info).getNextStartedActivity().getDataString());
    }
}
