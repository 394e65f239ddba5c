/*
 * Robolectric tests that play levels through GameActivity. tap feeds board coordinates to gameView
 * and frames lets animations run. The tests check the solved dialog, star icons, saved scores and
 * star totals, the undo and reset menu items, restoring after the process ends, and paying stars
 * to show the path.
 */
package com.brarato.oneway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

public class GamePlayTest extends GameTestBase {
    /** SHORTEST with a loop from (3,2) back to (3,2): 20 steps. */
    static final int[][] DETOUR = {{1, 2}, {2, 0}, {3, 2}, {2, 3}, {1, 2}, {2, 0}, {3, 2}, {-1, -1}};

    static MenuItem menu(GameActivity game, int id) {
        return ((Toolbar) game.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Clicks the solved dialog's button with the given text and runs the looper.
     */
    static void press(GameActivity game, String button) {
        find(game.findViewById(R.id.solved_dialog), TextView.class, button).performClick();
        idle();
    }

    @Test
    public void solvingALevelSavesItsStarsAndNextOpensTheNextUnsolvedLevel() {
        LevelManager lm = LevelManager.getInstance(app);
        // Levels 1 to 9 already have scores, so after level 0 is solved Next skips them and opens
        // the next unsolved level, titled Rome.
        for (int i = 1; i < 10; i++) lm.saveScore(app, levels()[i], 1);
        ActivityController<WorldSelectionActivity> wc = countries();
        WorldSelectionActivity w = wc.get();
        assertEquals(0, drawnStars(w.background));
        click(w.rightArrow);
        CountryPagerAdapter.CountryLevelsFragment germany = page(w, "GERMANY");
        click(germany.levelsView.findViewHolderForAdapterPosition(0).itemView);
        Intent level = shadowOf(w).getNextStartedActivity();
        // The countries screen is paused and stopped while the level runs, as when the level opens
        // on top of it.
        wc.pause().stop();
        ActivityController<GameActivity> gc = Robolectric.buildActivity(GameActivity.class, level).setup();
        GameActivity game = gc.get();
        idle();

        // The first three SHORTEST taps do not solve the level; the fourth does, and the path is
        // drawn.
        tap(game.gameView, SHORTEST[0], SHORTEST[1], SHORTEST[2]);
        assertFalse(drawsPath(game.gameView));
        tap(game.gameView, SHORTEST[3]);
        assertTrue(drawsPath(game.gameView));
        frames(3000);
        assertEquals(View.VISIBLE, game.findViewById(R.id.solved_dialog).getVisibility());
        // Solving by SHORTEST earns two stars: both star icons are opaque and the score is 2, and
        // undo is disabled once solved.
        assertEquals(1f, game.star1.getAlpha(), 0);
        assertEquals(1f, game.star2.getAlpha(), 0);
        assertEquals(2, lm.getScore(app, levels()[0]));
        assertEquals(3, LevelManager.totalStars);
        assertEquals(3, lm.loadStars(app));
        assertFalse(menu(game, R.id.action_undo).isEnabled());

        press(game, "Next");
        frames(2500);
        assertEquals("Rome", game.getSupportActionBar().getTitle());
        assertEquals(View.GONE, game.findViewById(R.id.solved_dialog).getVisibility());
        assertEquals(0, game.board.getHistory().size());

        game.onBackPressed();
        assertTrue(game.isFinishing());
        gc.pause().stop().destroy();
        // Back on the countries screen the pager is on item 2, the background shows the 3 stars,
        // and Berlin's second star is filled.
        wc.restart().start().resume();
        drawnStars(w.background);
        frames(1000);
        assertEquals(2, w.pager.getCurrentItem());
        assertEquals(3, w.background.shownStars);
        View berlin = germany.levelsView.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(ContextCompat.getColor(app, R.color.colorAccentBright),
                ((StarView) berlin.findViewById(R.id.star_two)).getFillColor());
    }

    @Test
    public void undoResetComingBackAfterTheProcessEndedRetryAndBack() throws Exception {
        LevelManager lm = LevelManager.getInstance(app);
        ActivityController<GameActivity> gc = firstLevel();
        GameActivity game = gc.get();
        assertFalse(menu(game, R.id.action_undo).isEnabled());
        assertFalse(menu(game, R.id.action_reset).isEnabled());
        // SHORTEST[1] before SHORTEST[0] is ignored, leaving history empty; oneSegment records the
        // history size after the first segment, which undo returns to.
        tap(game.gameView, SHORTEST[1]);
        assertEquals(0, game.board.getHistory().size());
        tap(game.gameView, SHORTEST[0]);
        int oneSegment = game.board.getHistory().size();
        tap(game.gameView, SHORTEST[1]);
        assertTrue(menu(game, R.id.action_undo).isEnabled());
        game.onOptionsItemSelected(menu(game, R.id.action_undo));
        assertEquals(oneSegment, game.board.getHistory().size());
        // Reset empties the history, and its menu item is then disabled.
        game.onOptionsItemSelected(menu(game, R.id.action_reset));
        idle();
        assertEquals(0, game.board.getHistory().size());
        assertFalse(menu(game, R.id.action_reset).isEnabled());

        // The first two DETOUR taps are made before the process ends and the other six after the
        // level is rebuilt from the same intent and saved bundle, so the walker's position must
        // survive both.
        tap(game.gameView, DETOUR[0], DETOUR[1]);
        Position at = game.board.getCurrent();
        Bundle saved = new Bundle();
        gc.pause().stop().saveInstanceState(saved).destroy();
        killProcess();
        game = Robolectric.buildActivity(GameActivity.class, game.getIntent()).setup(saved).get();
        idle();
        assertEquals(at, game.board.getCurrent());
        // Fetched again rather than reusing the reference from before killProcess.
        lm = LevelManager.peekInstance();

        tap(game.gameView, Arrays.copyOfRange(DETOUR, 2, 8));
        frames(3000);
        assertEquals(View.VISIBLE, game.findViewById(R.id.solved_dialog).getVisibility());
        // The longer DETOUR route earns one star: score 1 and total 1.
        assertEquals(1f, game.star1.getAlpha(), 0);
        assertEquals(0f, game.star2.getAlpha(), 0);
        assertEquals(1, lm.getScore(app, levels()[0]));
        assertEquals(1, LevelManager.totalStars);

        // Retry clears the board; solving by SHORTEST then raises the score from 1 to 2 and the
        // total from 1 to 2, adding only the difference.
        press(game, "Retry");
        assertEquals(View.GONE, game.findViewById(R.id.solved_dialog).getVisibility());
        assertEquals(0, game.board.getHistory().size());
        tap(game.gameView, SHORTEST);
        frames(3000);
        assertEquals(2, lm.getScore(app, levels()[0]));
        assertEquals(2, LevelManager.totalStars);
        press(game, "Back");
        assertTrue(game.isFinishing());
    }

    @Test
    public void showingThePathTakesTwoStarsOrIsRefusedWithASound() {
        LevelManager lm = LevelManager.getInstance(app);
        GameActivity game = firstLevel().get();
        View starControl = (View) game.findViewById(R.id.tb_stars).getParent();
        tap(game.gameView, SHORTEST[0]);
        assertFalse(drawsPath(game.gameView));
        // With 1 star, the 2-star Show path is refused with the ui_no sound, no star is spent and
        // the level stays unbought.
        LevelManager.totalStars = 1;
        click(starControl);
        ViewGroup rows = dialogRows(game, "USE_STARS");
        assertEquals(3, rows.getChildCount());
        assertEquals("Show path", text(rows.getChildAt(0), R.id.star_use_title));
        assertEquals("2", text(rows.getChildAt(0), R.id.star_use_costs));
        click(rows.getChildAt(0));
        assertTrue(sounds(game).wasResourcePlayed(R.raw.ui_no));
        assertEquals(1, LevelManager.totalStars);
        assertFalse(lm.isPurchased(app, levels()[0]));

        // With 3 stars, Show path leaves 1 star, saves it, marks the level bought and draws the
        // path, also in a newly opened copy of the level.
        LevelManager.totalStars = 3;
        click(starControl);
        click(dialogRows(game, "USE_STARS").getChildAt(0));
        assertEquals(1, LevelManager.totalStars);
        assertEquals(1, lm.loadStars(app));
        assertTrue(lm.isPurchased(app, levels()[0]));
        assertTrue(drawsPath(game.gameView));
        assertTrue(drawsPath(firstLevel().get().gameView));
    }
}
