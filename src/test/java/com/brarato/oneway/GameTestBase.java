/*
 * Shared Robolectric harness for the game's screen tests, which reset static game state before
 * each test so every run behaves as a fresh install. The helpers drive the app the way a user
 * would: they pump the main looper, find and click views, open screens in the order a user reaches
 * them, and tap board cells. The static app field is set in freshInstall and read by several
 * helpers, so those helpers work only inside a test after the @Before step has run. Board taps
 * depend on a draw having run first, because the draw lays out the cell rectangles the taps read.
 */
package com.brarato.oneway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.Application;
import android.app.IActivityClientController;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.games.Games;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

/**
 * Each test starts as a fresh install: the game keeps its state in statics that outlive one test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    /** Cells (column, row) to tap on GERMANY's first level, SHORTEST 12; {-1, -1} is the goal. */
    static final int[][] SHORTEST = {{1, 2}, {2, 0}, {3, 2}, {-1, -1}};
    static Application app;

    @Before
    public void freshInstall() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // killProcess only drops the LevelManager singleton and its star total. The ads flags,
        // unlocked achievements and billing state are statics as well, so they are reset here;
        // otherwise a previous test's purchases or achievements would carry over.
        killProcess();
        LevelManager.adsInitialized = false;
        LevelManager.adsEnabled = false;
        Games.Achievements.unlocked.clear();
        InAppBillingService.reset();
        // The host's part: a device can play the game's sounds.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Android ended the game's process: its statics are gone, what was saved stays. */
    static void killProcess() throws Exception {
        // The instance field is reached by reflection and set to null, so the next getInstance
        // builds a new manager that reloads whatever was saved in preferences.
        Field instance = LevelManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // totalStars is a separate static; zeroing it means any value seen after a relaunch came
        // from the new manager's load, as levelDataUpgradeClearsOldScoresOnce expects with 5.
        LevelManager.totalStars = 0;
    }

    /**
     * Returns the rebuilt manager, which has read back the saved scores, unlocks and stars.
     */
    static LevelManager relaunch() throws Exception {
        killProcess();
        return LevelManager.getInstance(app);
    }

    /**
     * Runs the main-looper tasks that are due now without advancing the clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the looper clock by ms and runs the tasks that fall due in that span, so delayed
     * posts and animations move forward.
     */
    static void frames(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static String[] levels() {
        return app.getResources().getStringArray(R.array.levels);
    }

    /**
     * Depth-first, parent before children. A view matches when it is an instance of type and, if
     * text is non-null, is a TextView whose text equals it exactly; a null text matches on type
     * alone. Returns the first match, or null when there is none, as in find(decor,
     * ProgressView.class, null).
     */
    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null
                || v instanceof TextView && text.equals(((TextView) v).getText().toString()))) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * text is a string resource id, resolved through the activity, and the first TextView showing
     * that string is clicked; if no view shows it, find returns null and performClick throws.
     */
    static void click(Activity activity, int text) {
        find(activity.getWindow().getDecorView(), TextView.class, activity.getString(text)).performClick();
    }

    /** Clicks, then runs a second of frames; a frame's draw is what moves a paging ViewPager. */
    static void click(View v) {
        v.performClick();
        ViewPager pager = v.getRootView().findViewById(R.id.pager);
        // 50 frames of 20 ms is one second of simulated time. computeScroll is called each frame
        // because Robolectric does not draw, and without it the pager's scroll would never
        // advance.
        for (int i = 0; i < 50; i++) {
            frames(20);
            if (pager != null) pager.computeScroll();
        }
    }

    /**
     * Takes the next intent off the shadow's queue of started activities, so consecutive calls
     * check consecutive launches. The intent is returned so that callers can build the opened
     * screen from it.
     */
    static Intent assertOpened(Activity from, Class<?> screen) {
        Intent opened = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        return opened;
    }

    /** Up as the screen asks the system for it: the intent it hands to navigateUpTo, which Robolectric's system drops. */
    static Intent up(Activity screen) {
        // A one-element array lets the lambda hand the intent back out.
        Intent[] asked = new Intent[1];
        // The handler ignores which method was called: its second parameter, named navigateUpTo,
        // receives the Method object. On any call it stores args[1] as the intent and returns
        // true.
        ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
                IActivityClientController.class.getClassLoader(), new Class<?>[] {IActivityClientController.class},
                (proxy, navigateUpTo, args) -> {
                    asked[0] = (Intent) args[1];
                    return true;
                }));
        try {
            assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        } finally {
            // The default controller is restored in finally, so a failed assertion cannot leave
            // the proxy in place for later tests.
            ActivityClient.setActivityClientController(null);
        }
        // Null if the screen never asked to navigate up.
        return asked[0];
    }

    static ActivityController<WorldSelectionActivity> countries() {
        // Starts from the main menu and builds the countries screen from the exact intent the menu
        // started, so any extras the menu set carry over.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.string.play);
        ActivityController<WorldSelectionActivity> w = Robolectric.buildActivity(WorldSelectionActivity.class,
                assertOpened(main, WorldSelectionActivity.class)).setup();
        idle();
        return w;
    }

    /** The countries screen with its buy-stars dialog open. */
    static WorldSelectionActivity countriesBuyingStars() {
        WorldSelectionActivity countries = Robolectric.buildActivity(WorldSelectionActivity.class).setup().get();
        // After idle lets the layout settle, the child at index 2 of the left arrow's parent is
        // clicked, which relies on that child order in the layout.
        idle();
        ((ViewGroup) countries.leftArrow.getParent()).getChildAt(2).performClick();
        idle();
        return countries;
    }

    /**
     * Looks only at fragments currently attached to the activity; returns null when no attached
     * page has that country name.
     */
    static CountryPagerAdapter.CountryLevelsFragment page(WorldSelectionActivity a, String country) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof CountryPagerAdapter.CountryLevelsFragment
                    && country.equals(((CountryPagerAdapter.CountryLevelsFragment) f).countryName)) {
                return (CountryPagerAdapter.CountryLevelsFragment) f;
            }
        }
        return null;
    }

    static int drawnStars(BackgroundView background) {
        // Drawing into a 320x470 bitmap runs the view's draw code, which sets shownStars; the
        // field is read only after the draw.
        background.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        return background.shownStars;
    }

    /** GERMANY's first level, Berlin. */
    static ActivityController<GameActivity> firstLevel() {
        // levels()[0] is the first entry of the level array, sent with the city and country extras
        // the level screen reads.
        Intent level = new Intent(app, GameActivity.class).putExtra("LEVEL_NAME", levels()[0])
                .putExtra("LEVEL_CITY", "Berlin").putExtra("LEVEL_COUNTRY", "GERMANY");
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class, level).setup();
        idle();
        return c;
    }

    /** The level screen's star button, which opens its star dialog. */
    static void clickStars(GameActivity game) {
        ((View) game.findViewById(R.id.tb_stars).getParent()).performClick();
        // The click goes to the parent of tb_stars rather than to tb_stars itself; idle lets the
        // dialog fragment commit so dialogRows can find it by tag.
        idle();
    }

    static ViewGroup dialogRows(FragmentActivity activity, String tag) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Null while no fragment with that tag is added; otherwise the rows are the children of
        // item_layout, indexed in display order.
        return dialog == null ? null : (ViewGroup) dialog.getView().findViewById(R.id.item_layout);
    }

    static ShadowSoundPool sounds(GameActivity game) {
        // The pool is read by reflection from the game's soundPlayer; its shadow records which raw
        // resources were played.
        return shadowOf((SoundPool) ReflectionHelpers.getField(game.soundPlayer, "soundPool"));
    }

    /** Draws the board as the screen would and tells whether the car's path was stroked. */
    static boolean drawsPath(GameView v) {
        boolean[] drawn = {false};
        // This canvas subclass records whether any path was drawn with pathStrokePaint, compared
        // by identity. The view must already have a non-zero size, because Bitmap.createBitmap
        // rejects zero dimensions.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                drawn[0] |= paint == v.pathStrokePaint;
            }
        });
        return drawn[0];
    }

    static void tap(GameView v, int[]... cells) {
        // A draw comes first so that the rectangles read below reflect the current layout.
        drawsPath(v);
        for (int[] c : cells) {
            // The sentinel {-1, -1} selects the goal. goalRect is copied, so the offset below
            // leaves the view's own rectangle unchanged, and only that copy is shifted by
            // offsetX/offsetY; cell rectangles are used as they are.
            RectF r = c[0] < 0 ? new RectF(v.goalRect) : v.cellRects[c[0]][c[1]];
            if (c[0] < 0) r.offset(v.offsetX, v.offsetY);
            // A down and an up at the cell's centre make one tap; idle afterwards runs anything
            // the taps posted.
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        }
        idle();
    }
}
