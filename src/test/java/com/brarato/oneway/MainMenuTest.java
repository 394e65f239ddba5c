package com.brarato.oneway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.IActivityClientController;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Proxy;

public class MainMenuTest extends GameTestBase {

    /** Up as the screen asks the system for it: the intent it hands to navigateUpTo, which Robolectric's system drops. */
    static Intent up(Activity screen) {
        Intent[] asked = new Intent[1];
        ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
                IActivityClientController.class.getClassLoader(), new Class<?>[] {IActivityClientController.class},
                (proxy, navigateUpTo, args) -> {
                    asked[0] = (Intent) args[1];
                    return true;
                }));
        try {
            assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        } finally {
            ActivityClient.setActivityClientController(null);
        }
        return asked[0];
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(Activity activity, int text) {
        withText(activity.getWindow().getDecorView(), activity.getString(text)).performClick();
    }

    static Intent firstLevel(Context app) {
        return new Intent().putExtra("LEVEL_NAME", app.getResources().getStringArray(R.array.levels)[0])
                .putExtra("LEVEL_CITY", "Berlin").putExtra("LEVEL_COUNTRY", "GERMANY");
    }

    static void assertOpened(Activity from, Class<?> screen) {
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensScreensAndShowsSolvedFraction() {
        Context app = RuntimeEnvironment.getApplication();
        String[] levels = app.getResources().getStringArray(R.array.levels);
        for (int i = 0; i < 4; i++) LevelManager.getInstance(app).saveScore(app, levels[i], 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(0.1, find(main.getWindow().getDecorView(), ProgressView.class).progress, 1e-9);

        click(main, R.string.play);
        assertOpened(main, WorldSelectionActivity.class);
        click(main, R.string.settings);
        assertOpened(main, SettingsActivity.class);
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        main.onOptionsItemSelected(menu.findItem(R.id.action_config));
        assertOpened(main, SettingsActivity.class);
        main.onOptionsItemSelected(menu.findItem(R.id.action_info));
        assertOpened(main, InfoActivity.class);
    }
}
