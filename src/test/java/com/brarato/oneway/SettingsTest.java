/*
 * Tests the settings screen against LevelManager and the "ONEWAY_GAME_SETTINGS" shared
 * preferences. A switch click saves its setting in both places straight away. The hide-IAP switch
 * turns on with one click but turns off only after the right answer to an addition in a dialog.
 * Its setting also hides the remove-ads button in the main menu and the buy rows of the stars
 * dialog.
 */
package com.brarato.oneway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends GameTestBase {

    @Before
    public void splashRan() {
        // Builds the LevelManager before each test, because assertSetting and the tests reach it
        // through peekInstance.
        LevelManager.getInstance(app);
    }

    /**
     * Checks the in-memory value and the stored preference together.
     */
    private void assertSetting(String key, boolean on) {
        assertEquals(on, LevelManager.peekInstance().getSetting(key));
        // The preference default is the opposite of the expected value, so a key that was never
        // written fails the check instead of passing by default.
        assertEquals(on, app.getSharedPreferences("ONEWAY_GAME_SETTINGS", 0).getBoolean(key, !on));
    }

    @Test
    public void switchesShowAndSaveTheirSettingAtOnceAndUpReturns() {
        // Music is turned off before the activity is built, so the music switch must open
        // unchecked.
        LevelManager.peekInstance().setSetting(app, "SETTINGS_MUSIC_ENABLED", false);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        int[] ids = {R.id.setting_enable_sounds, R.id.setting_enable_music, R.id.setting_disable_reward_videos};
        String[] keys = {"SETTINGS_SOUND_ENABLED", "SETTINGS_MUSIC_ENABLED", "SETTINGS_REWARD_VIDEOS_DISABLED"};
        // Expected checked states when the screen opens, in the same order as ids and keys.
        boolean[] shown = {true, false, false};
        for (int i = 0; i < ids.length; i++) {
            SwitchCompat toggle = settings.findViewById(ids[i]);
            assertEquals(keys[i], shown[i], toggle.isChecked());
            // One click flips the switch, and the next line expects the new value already saved,
            // with nothing else run in between.
            toggle.performClick();
            assertSetting(keys[i], !shown[i]);
        }

        assertEquals(MainActivity.class.getName(), up(settings).getComponent().getClassName());
    }

    /** Clicks the checked switch and answers the sum with the given offset, nothing (null), Cancel or Back. */
    private void answer(SwitchCompat hide, Object answer) {
        // The switch must be checked, so this click opens the sum dialog rather than turning the
        // setting on.
        hide.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first two pieces are read as the addends, so the message must start with a digit: "3
        // + 4 = ?" splits into "3" and "4".
        String[] sum = text(dialog.getWindow().getDecorView(), android.R.id.message).split("\\D+");
        if (answer instanceof Integer) {
            int right = Integer.parseInt(sum[0]) + Integer.parseInt(sum[1]);
            EditText field = find(dialog.getWindow().getDecorView(), EditText.class, null);
            // The answer is an offset from the right sum: 0 types 7 for the example above, and 1
            // types 8.
            field.setText(String.valueOf(right + (Integer) answer));
            TypedValue background = new TypedValue();
            dialog.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
            // The typed text and the theme's background must differ in luminance by more than 0.5,
            // so dark text on a dark dialog fails.
            assertTrue("the typed answer can be read on the dialog",
                    Math.abs(Color.luminance(field.getCurrentTextColor()) - Color.luminance(background.data)) > 0.5f);
        }
        if (answer == "Back") dialog.onBackPressed();
        else dialog.getButton(answer == "Cancel" ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void hideIapTurnsOnAtOnceButOffOnlyWithTheRightSum() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat hide = settings.findViewById(R.id.setting_hide_iap_options);

        hide.performClick();
        assertTrue(hide.isChecked());
        assertSetting("SETTINGS_IAP_DISABLED", true);

        // A sum off by one, an empty field, Cancel and Back must each leave the switch and the
        // setting on.
        for (Object wrong : new Object[] {1, null, "Cancel", "Back"}) {
            answer(hide, wrong);
            assertTrue(String.valueOf(wrong), hide.isChecked());
            assertSetting("SETTINGS_IAP_DISABLED", true);
        }
        answer(hide, 0);
        assertEquals(false, hide.isChecked());
        assertSetting("SETTINGS_IAP_DISABLED", false);
    }

    @Test
    public void hiddenIapOptionsHideRemoveAdsAndBuyRows() {
        ActivityController<MainActivity> menu = Robolectric.buildActivity(MainActivity.class).setup();
        View removeAds = menu.get().findViewById(R.id.buyButton);
        assertEquals(View.VISIBLE, removeAds.getVisibility());

        // The menu is paused while the setting changes and then resumed, so the button must be
        // hidden when the menu comes back.
        menu.pause();
        Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .findViewById(R.id.setting_hide_iap_options).performClick();
        menu.resume();
        assertEquals(View.GONE, removeAds.getVisibility());

        // With one star the stars dialog still offers the show-path row, and the buy row must be
        // missing from it.
        LevelManager.totalStars = 1;
        GameActivity game = firstLevel().get();
        clickStars(game);
        View rows = ((LevelStarsDialog) game.getSupportFragmentManager().findFragmentByTag("USE_STARS")).getView();
        assertNotNull(find(rows, TextView.class, app.getString(R.string.show_path)));
        assertNull(find(rows, TextView.class, app.getString(R.string.star_buy_title)));
    }
}
