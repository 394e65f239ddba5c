/*
 * Tests the country pager of WorldSelectionActivity. It checks which country opens first, how the
 * arrows move and hide at the ends, and how the star count is drawn. It also checks unlocking a
 * locked country for ten stars, with or without an offer to buy stars, and the level cells, which
 * show city, size and stars and open GameActivity.
 */
package com.brarato.oneway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WorldSelectionTest extends GameTestBase {
    @Test
    public void playShowsCountriesFromFirstUnsolvedWithArrowsAndStars() throws Exception {
        LevelManager lm = LevelManager.getInstance(app);
        // Scores levels()[20] through [29] and saves 7 stars, then relaunches; the pager must open
        // at item 1, GERMANY.
        for (int i = 20; i < 30; i++) lm.saveScore(app, levels()[i], 1);
        lm.saveStars(app, 7);
        relaunch();

        WorldSelectionActivity w = countries().get();
        assertEquals("FRANCE GERMANY ITALY SPAIN", String.join(" ", w.worldAdapter.countryNames));
        assertEquals(1, w.pager.getCurrentItem());
        assertEquals(7, drawnStars(w.background));

        click(w.leftArrow);
        // The second left click, made on page 0, must not move below it; on the first page the
        // left arrow is hidden by alpha 0.
        click(w.leftArrow);
        assertEquals(0, w.pager.getCurrentItem());
        assertEquals(0f, w.leftArrow.getAlpha(), 0);
        // Four clicks from page 0 stop at page 3, the last one. There the right arrow is
        // INVISIBLE, whereas the left arrow shows again through alpha 1.
        for (int i = 0; i < 4; i++) click(w.rightArrow);
        assertEquals(3, w.pager.getCurrentItem());
        assertEquals(View.INVISIBLE, w.rightArrow.getVisibility());
        assertEquals(1f, w.leftArrow.getAlpha(), 0);
    }

    @Test
    public void unlockingACountryCostsTenStarsOrOffersToBuyThem() {
        LevelManager lm = LevelManager.getInstance(app);
        // Nine stars is one short of the ten that unlocking costs.
        LevelManager.totalStars = 9;
        WorldSelectionActivity w = countries().get();
        for (int i = 0; i < 3; i++) click(w.rightArrow);
        View spain = page(w, "SPAIN").getView();
        View locked = spain.findViewById(R.id.locked_view);
        assertEquals(View.VISIBLE, locked.getVisibility());
        assertEquals(View.GONE, spain.findViewById(R.id.recyclerView).getVisibility());

        // With IAP disabled, the not-enough-stars snackbar must have no action button.
        lm.setSetting(app, LevelManager.SETTING_IAP_DISABLED, true);
        click(spain.findViewById(R.id.unlock_level));
        assertEquals("You don't have enough stars.", text(w, android.support.design.R.id.snackbar_text));
        assertEquals(View.GONE, w.findViewById(android.support.design.R.id.snackbar_action).getVisibility());
        frames(5000);

        // With IAP allowed, the same click offers "Buy stars" but spends nothing and leaves SPAIN
        // locked.
        lm.setSetting(app, LevelManager.SETTING_IAP_DISABLED, false);
        click(spain.findViewById(R.id.unlock_level));
        TextView buy = w.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals("Buy stars", buy.getText().toString());
        assertEquals(9, LevelManager.totalStars);
        assertFalse(lm.isLevelUnlocked(app, "SPAIN"));

        // With 12 stars the unlock spends 10, leaving 2. The count must be saved through
        // loadStars, and SPAIN marked true under SETTINGS_LOCKED_LEVELS.
        LevelManager.totalStars = 12;
        click(spain.findViewById(R.id.unlock_level));
        assertEquals(2, LevelManager.totalStars);
        assertEquals(2, lm.loadStars(app));
        assertTrue(app.getSharedPreferences(LevelManager.SETTINGS_LOCKED_LEVELS, 0).getBoolean("SPAIN", false));
        // The open lock image shows first; only after 1100 ms of frames is the lock cover gone and
        // the level list visible.
        assertEquals(View.VISIBLE, spain.findViewById(R.id.lock_open_image).getVisibility());
        frames(1100);
        assertEquals(View.GONE, locked.getVisibility());
        assertEquals(View.VISIBLE, spain.findViewById(R.id.recyclerView).getVisibility());
    }

    @Test
    public void levelCellShowsCitySizeAndStarsAndOpensTheGame() {
        // Two stars for levels()[1] should fill the first two stars of Hamburg, position 1, while
        // Berlin, unscored, has none in the accent colour.
        LevelManager.getInstance(app).saveScore(app, levels()[1], 2);
        WorldSelectionActivity w = countries().get();
        click(w.rightArrow);
        CountryPagerAdapter.CountryLevelsFragment germany = page(w, "GERMANY");
        assertEquals(10, germany.levelsView.getAdapter().getItemCount());
        int earned = ContextCompat.getColor(app, R.color.colorAccentBright);
        View berlin = germany.levelsView.findViewHolderForAdapterPosition(0).itemView;
        View hamburg = germany.levelsView.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Berlin", text(berlin, R.id.textViewLevel));
        assertEquals("3x3", text(berlin, R.id.textViewLevelSize));
        assertFalse(earned == ((StarView) berlin.findViewById(R.id.star_one)).getFillColor());
        assertEquals(earned, ((StarView) hamburg.findViewById(R.id.star_one)).getFillColor());
        assertEquals(earned, ((StarView) hamburg.findViewById(R.id.star_two)).getFillColor());

        // The started intent carries the level name and country, and building GameActivity from it
        // must put the city name in the action bar.
        click(berlin.findViewById(R.id.levelSelect));
        Intent level = shadowOf(w).getNextStartedActivity();
        assertEquals(levels()[0], level.getStringExtra("LEVEL_NAME"));
        assertEquals("GERMANY", level.getStringExtra("LEVEL_COUNTRY"));
        GameActivity game = Robolectric.buildActivity(GameActivity.class, level).setup().get();
        assertEquals("Berlin", game.getSupportActionBar().getTitle());
    }
}
