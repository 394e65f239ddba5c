/*
 * Robolectric tests of Play Games sign-in, achievements, reward videos, banner ads and the
 * promotion of other apps. Sign-in persists through the AUTO_LOGIN flag in the ONEWAY preferences,
 * which signedInBefore sets and autoLogin reads. Achievement unlocks are checked in order through
 * Games.Achievements.unlocked. Reward videos are reached from the buy and use-stars dialogs, and
 * assertRewarded checks their outcome.
 */
package com.brarato.oneway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.Games;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

public class GameServicesTest extends GameTestBase {

    /**
     * Runs before each test so the LevelManager singleton exists before any screen or test code
     * asks for it; solvingALevelSignedInUnlocksItsAchievements reads it with peekInstance.
     */
    @Before
    public void splashMadeTheLevelManager() {
        LevelManager.getInstance(app);
    }

    private void signedInBefore() {
        // commit writes at once, so an activity built right after starts signed in.
        app.getSharedPreferences("ONEWAY", 0).edit().putBoolean("AUTO_LOGIN", true).commit();
    }

    private boolean autoLogin() {
        return app.getSharedPreferences("ONEWAY", 0).getBoolean("AUTO_LOGIN", false);
    }

    /** The video's star is saved and shown, and its reward notice closes on a click. */
    private static void assertRewarded(Activity screen, int stars) {
        // A reward adds stars but leaves ads enabled; the reward notice stays visible until
        // clicked.
        assertEquals(stars, LevelManager.totalStars);
        assertEquals(stars, LevelManager.peekInstance().loadStars(app));
        View reward = screen.findViewById(R.id.reward_dialog);
        assertEquals(View.VISIBLE, reward.getVisibility());
        assertTrue(LevelManager.adsEnabled);
        reward.performClick();
        assertEquals(View.GONE, reward.getVisibility());
    }

    @Test
    public void signInAndOutWithTheMainMenuButton() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button signIn = main.findViewById(R.id.signInButton);
        View achievements = main.findViewById(R.id.viewAchievementsButton);
        assertEquals("Not signed in", text(main, R.id.logged_in_as_name));
        assertFalse(achievements.isEnabled());

        // Sign-in shows "Signing in…" at once and finishes only when idle() runs the pending work;
        // until then achievements stay disabled.
        signIn.performClick();
        assertEquals("Signing in…", text(main, R.id.logged_in_as_name));
        assertFalse(achievements.isEnabled());
        idle();
        assertEquals("Player", text(main, R.id.logged_in_as_name));
        assertEquals("Sign out", signIn.getText().toString());
        assertTrue(achievements.isEnabled());
        assertTrue(autoLogin());

        ((ViewGroup) signIn.getParent()).getChildAt(2).performClick();
        // The third child of the sign-in button's parent starts the countries screen, which starts
        // signed in as well.
        WorldSelectionActivity countries = Robolectric.buildActivity(WorldSelectionActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        assertTrue(countries.isSignedIn());

        // Clicking the same button again signs out and clears AUTO_LOGIN, and a countries screen
        // built afterwards stays signed out.
        signIn.performClick();
        assertEquals("Not signed in", text(main, R.id.logged_in_as_name));
        assertEquals("Sign in", signIn.getText().toString());
        assertFalse(achievements.isEnabled());
        assertFalse(autoLogin());
        WorldSelectionActivity next = Robolectric.buildActivity(WorldSelectionActivity.class).setup().get();
        idle();
        assertFalse(next.isSignedIn());
    }

    @Test
    public void achievementsOpenWhenSignedInElseSnackbarConnects() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(main);
        // Signed out, the achievements button shows a snackbar and starts nothing; its Connect
        // action signs in and then opens achievements.
        main.findViewById(R.id.viewAchievementsButton).performClick();
        idle();
        View decor = main.getWindow().getDecorView();
        assertEquals("You are not signed in to Google Play Games.",
                text(decor, android.support.design.R.id.snackbar_text));
        Button connect = decor.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("Connect", connect.getText().toString());
        assertNull(shadow.getNextStartedActivity());

        connect.performClick();
        idle();
        assertTrue(main.isSignedIn());
        assertEquals(Games.Achievements.SHOW_ACHIEVEMENTS, shadow.getNextStartedActivity().getAction());

        // Once signed in, the button opens achievements directly, for a result with request code
        // 20.
        main.findViewById(R.id.viewAchievementsButton).performClick();
        ShadowActivity.IntentForResult opened = shadow.getNextStartedActivityForResult();
        assertEquals(Games.Achievements.SHOW_ACHIEVEMENTS, opened.intent.getAction());
        assertEquals(20, opened.requestCode);
    }

    @Test
    public void solvingALevelSignedInUnlocksItsAchievements() {
        LevelManager progress = LevelManager.peekInstance();
        String[] levels = levels();
        // Levels 1 to 9 get two stars and every tenth level from 10 gets one, so solving level 0
        // by SHORTEST completes the progress the expected achievements need.
        for (int i = 1; i < 10; i++) {
            progress.saveScore(app, levels[i], 2);
        }
        for (int i = 10; i < levels.length; i += 10) {
            progress.saveScore(app, levels[i], 1);
        }
        signedInBefore();
        GameActivity game = firstLevel().get();
        assertTrue(game.isSignedIn());

        tap(game.gameView, SHORTEST);
        assertTrue(game.board.isAtEnd());
        frames(3000);

        List<String> expected = Arrays.asList(app.getString(R.string.achievement_way_to_go),
                app.getString(R.string.achievement_pathfinder),
                app.getString(R.string.achievement_racing_line),
                app.getString(R.string.achievement_senior_pathfinder),
                app.getString(R.string.achievement_germany),
                app.getString(R.string.achievement_national_expert),
                app.getString(R.string.achievement_globetrotter));
        // List equality also checks that the achievements are unlocked in exactly this order.
        assertEquals(expected, Games.Achievements.unlocked);
        assertEquals(View.VISIBLE, game.findViewById(R.id.solved_dialog).getVisibility());
    }

    @Test
    public void unlockingACountryUnlocksNewPassport() {
        // Ten stars are spent unlocking Spain, leaving 0, and only the new-passport achievement is
        // unlocked.
        LevelManager.totalStars = 10;
        signedInBefore();
        WorldSelectionActivity countries = Robolectric.buildActivity(WorldSelectionActivity.class).setup().get();
        idle();
        // Three right-arrow clicks move the pager to SPAIN.
        for (int i = 0; i < 3; i++) {
            countries.rightArrow.performClick();
            idle();
        }
        assertEquals("SPAIN", countries.worldAdapter.getCountryName(countries.pager.getCurrentItem()));
        page(countries, "SPAIN").getView().findViewById(R.id.unlock_level).performClick();
        assertEquals(0, LevelManager.totalStars);
        assertTrue(LevelManager.peekInstance().isLevelUnlocked(app, "SPAIN"));
        assertEquals(Arrays.asList(app.getString(R.string.achievement_new_passport)), Games.Achievements.unlocked);
    }

    @Test
    public void rewardVideoOnTheCountriesScreenGivesStars() {
        WorldSelectionActivity countries = countriesBuyingStars();
        ViewGroup rows = dialogRows(countries, "BUY_STARS");
        // The video offer is the dialog's last row; its title is the first child of its second
        // child.
        View ads = rows.getChildAt(rows.getChildCount() - 1);
        assertEquals(app.getString(R.string.star_ads_title), ((TextView) ((ViewGroup) ((ViewGroup) ads)
                .getChildAt(1)).getChildAt(0)).getText().toString());
        ads.performClick();
        idle();
        // Watching the video raises the total from 0 to 1.
        assertRewarded(countries, 1);
    }

    @Test
    public void noVideoOfferedOnceRewardVideosAreDisabled() {
        Robolectric.buildActivity(WorldSelectionActivity.class).setup().destroy();
        // Turning reward videos off in settings drops the video row, leaving the two star packs.
        Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .findViewById(R.id.setting_disable_reward_videos).performClick();
        assertEquals(2, dialogRows(countriesBuyingStars(), "BUY_STARS").getChildCount());
    }

    @Test
    public void rewardVideoInALevelsStarDialogGivesStars() {
        LevelManager.totalStars = 1;
        GameActivity game = firstLevel().get();
        clickStars(game);
        ViewGroup rows = dialogRows(game, "USE_STARS");
        assertEquals(3, rows.getChildCount());
        // The third USE_STARS row is the video; it adds one star to the one held, and the toolbar
        // shows 2 stars.
        rows.getChildAt(2).performClick();
        idle();
        assertEquals("2 stars", text(game, R.id.tb_stars));
        assertRewarded(game, 2);
    }

    @Test
    public void bannerInTheGameUnlessAdsRemovedAndAdSdksInitialisedOnce() {
        // The ad SDKs are not initialised until the first countries screen is built.
        assertFalse(LevelManager.adsInitialized);
        Robolectric.buildActivity(WorldSelectionActivity.class).setup();
        assertTrue(LevelManager.adsInitialized);

        // Without ad removal, a level's ad layout holds one AdView; once UNLOCKED is saved, a
        // newly opened level has the layout gone and empty.
        FrameLayout adLayout = firstLevel().get().findViewById(R.id.adLayout);
        assertEquals(View.VISIBLE, adLayout.getVisibility());
        assertEquals(1, adLayout.getChildCount());
        assertTrue(adLayout.getChildAt(0) instanceof AdView);

        app.getSharedPreferences("ONEWAY_GAME_SETTINGS", 0).edit().putBoolean("UNLOCKED", true).commit();
        adLayout = firstLevel().get().findViewById(R.id.adLayout);
        assertEquals(View.GONE, adLayout.getVisibility());
        assertEquals(0, adLayout.getChildCount());
    }

    @Test
    public void otherAppOpensItsStorePageOrTheWebPage() {
        // Parallel lists: the menu shows one of these apps, and its package is found at the same
        // index as its name.
        List<String> names = Arrays.asList("Fidchell", "Metris", "Wehrschach", "Pattern", "Summate", "Hnefatafl");
        List<String> packages = Arrays.asList("com.example.fidchell", "com.example.metris",
                "com.example.wehrschach.free", "com.example.patternmatching", "com.example.summate",
                "com.example.hnefatafl");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout layout = main.findViewById(R.id.other_apps_layout);
        String name = text(layout, R.id.other_app_name);
        assertTrue(name, names.contains(name));
        String pkg = packages.get(names.indexOf(name));
        ImageView logo = (ImageView) layout.getChildAt(layout.getChildCount() - 1);
        assertTrue(logo.getDrawable() != null);

        logo.performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + pkg), store.getData());

        // checkActivities(true) makes Robolectric refuse intents that no activity handles. Only a
        // browser for the web address is registered, so the second click falls back from the
        // market link to the web page and starts exactly one activity.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        logo.performClick();
        assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
