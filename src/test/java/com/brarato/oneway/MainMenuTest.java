/*
 * Gives four levels two stars each, opens the main menu, and checks that its progress view shows
 * the solved fraction and that the buttons and toolbar items start the expected screens.
 */
package com.brarato.oneway;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainMenuTest extends GameTestBase {

    @Test
    public void menuOpensScreensAndShowsSolvedFraction() {
        for (int i = 0; i < 4; i++) LevelManager.getInstance(app).saveScore(app, levels()[i], 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // 4 levels × 2 stars = 8 of 80 possible stars, so the progress is 0.1.
        assertEquals(0.1, find(main.getWindow().getDecorView(), ProgressView.class, null).progress, 1e-9);

        click(main, R.string.play);
        assertOpened(main, WorldSelectionActivity.class);
        click(main, R.string.settings);
        assertOpened(main, SettingsActivity.class);
        // The toolbar items are passed to onOptionsItemSelected directly; each launch is checked
        // in order by assertOpened.
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        main.onOptionsItemSelected(menu.findItem(R.id.action_config));
        assertOpened(main, SettingsActivity.class);
        main.onOptionsItemSelected(menu.findItem(R.id.action_info));
        assertOpened(main, InfoActivity.class);
    }
}
