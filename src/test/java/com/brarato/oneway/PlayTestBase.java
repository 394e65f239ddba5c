package com.brarato.oneway;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** What the play tests share: the app, the way into the countries screen, finding views. */
public abstract class PlayTestBase extends GameTestBase {
    static Application app;

    @Before
    public void app() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Android ended the game's process: its statics are gone, what was saved stays. */
    static void killProcess() throws Exception {
        Field f = LevelManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        LevelManager.totalStars = 0;
    }

    static LevelManager relaunch() throws Exception {
        killProcess();
        return LevelManager.getInstance(app);
    }

    static String[] levels() {
        return app.getResources().getStringArray(R.array.levels);
    }

    static View find(View v, int id, String text) {
        if ((id == 0 || v.getId() == id) && (text == null
                || v instanceof TextView && text.equals(((TextView) v).getText().toString()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), id, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static CountryPagerAdapter.CountryLevelsFragment page(WorldSelectionActivity a, String country) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof CountryPagerAdapter.CountryLevelsFragment
                    && country.equals(((CountryPagerAdapter.CountryLevelsFragment) f).countryName)) {
                return (CountryPagerAdapter.CountryLevelsFragment) f;
            }
        }
        return null;
    }

    static ActivityController<WorldSelectionActivity> countries() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(main.getWindow().getDecorView(), 0, "Play").performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(WorldSelectionActivity.class.getName(), play.getComponent().getClassName());
        ActivityController<WorldSelectionActivity> w =
                Robolectric.buildActivity(WorldSelectionActivity.class, play).setup();
        idle();
        return w;
    }

    static int drawnStars(BackgroundView background) {
        background.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        return background.currentLevel;
    }

    /** Clicks, then runs a second of frames; a frame's draw is what moves a paging ViewPager. */
    static void click(View v) {
        v.performClick();
        ViewPager pager = v.getRootView().findViewById(R.id.pager);
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (pager != null) pager.computeScroll();
        }
    }
}
