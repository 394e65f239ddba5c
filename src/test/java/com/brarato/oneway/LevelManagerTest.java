/*
 * Exercises LevelManager's saved data through its public calls. The cases cover the star store and
 * its corrupt-value signal, best-score keeping with country flags, unlocks that survive a
 * relaunch, the next-level search, country status and solved fraction, and the one-time clearing
 * of old scores. Each test starts from freshInstall's empty state, and relaunch rebuilds the
 * manager from what was saved.
 */
package com.brarato.oneway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.util.Base64;

import org.junit.Test;

public class LevelManagerTest extends GameTestBase {

    @Test
    public void starStoreRoundTripsAndTellsCorruptFromEmpty() {
        LevelManager lm = LevelManager.getInstance(app);
        // An empty store reads 0, while a value that cannot be read back reads -1, so callers can
        // tell the two apart.
        assertEquals(0, lm.loadStars(app));
        for (int stars : new int[]{0, 7, 123}) {
            lm.saveStars(app, stars);
            assertEquals(stars, lm.loadStars(app));
        }
        // A Base64 string is written straight into the preferences under the STARS key, bypassing
        // saveStars.
        app.getSharedPreferences(LevelManager.STARS, 0).edit().putString(LevelManager.STARS,
                Base64.encodeToString("HORSTabc12".getBytes(), 0)).commit();
        assertEquals(-1, lm.loadStars(app));
    }

    @Test
    public void saveScoreKeepsOnlyABetterScoreAndFlagsTheCountry() {
        LevelManager lm = LevelManager.getInstance(app);
        SharedPreferences solved = app.getSharedPreferences(LevelManager.SETTINGS_SOLVED_COUNTRIES, 0);
        // levels()[10] opens the second block of ten, whose country flag is ITALY. saveScore
        // returns the stored best: 1, then 2, then still 2, because 1 is not better.
        assertEquals(1, lm.saveScore(app, levels()[10], 1));
        assertTrue(solved.getBoolean("ITALY", false));
        assertFalse(solved.getBoolean("GERMANY", false));
        assertEquals(2, lm.saveScore(app, levels()[10], 2));
        assertEquals(2, lm.saveScore(app, levels()[10], 1));
        assertEquals(2, lm.getScore(app, levels()[10]));
    }

    @Test
    public void unlockIsSavedAndSortedCountriesKeepTheirLevels() throws Exception {
        LevelManager lm = LevelManager.getInstance(app);
        assertTrue(lm.isLevelUnlocked(app, "GERMANY"));
        assertFalse(lm.isLevelUnlocked(app, "SPAIN"));
        lm.unlockLevel(app, "SPAIN");
        lm = relaunch();
        assertTrue(lm.isLevelUnlocked(app, "SPAIN"));
        // Each country owns ten consecutive level entries, so FRANCE's block starts at 20 and
        // SPAIN's at 30.
        assertEquals(30, lm.getCountryStartIndex("SPAIN"));
        assertEquals(20, lm.getCountryStartIndex("FRANCE"));
    }

    @Test
    public void nextLevelIsTheNextUnsolvedOneOfAnUnlockedCountry() {
        LevelManager lm = LevelManager.getInstance(app);
        String[] levels = levels();
        // The next unsolved level is returned: levels[1] at first, and levels[2] once levels[1]
        // has a score. After levels[9] the search moves into the next country at levels[10]. After
        // levels[29] it returns null while SPAIN is locked and levels[30] once SPAIN is unlocked.
        assertEquals(levels[1], lm.findNextUnlockedLevel(app, "GERMANY", levels[0]));
        lm.saveScore(app, levels[1], 1);
        assertEquals(levels[2], lm.findNextUnlockedLevel(app, "GERMANY", levels[0]));
        assertEquals(levels[10], lm.findNextUnlockedLevel(app, "GERMANY", levels[9]));
        assertNull(lm.findNextUnlockedLevel(app, "FRANCE", levels[29]));
        lm.unlockLevel(app, "SPAIN");
        assertEquals(levels[30], lm.findNextUnlockedLevel(app, "FRANCE", levels[29]));
    }

    @Test
    public void countryStatusAndSolvedFractionFollowTheScores() {
        LevelManager lm = LevelManager.getInstance(app);
        String[] levels = levels();
        // Status is 0 while any level of the country is unscored, 1 once all are scored but one
        // has a single star, and 2 when all ten have two stars.
        for (int i = 0; i < 9; i++) lm.saveScore(app, levels[i], 2);
        assertEquals(0, lm.getCountryStatus(app, "GERMANY"));
        lm.saveScore(app, levels[9], 1);
        assertEquals(1, lm.getCountryStatus(app, "GERMANY"));
        lm.saveScore(app, levels[9], 2);
        assertEquals(2, lm.getCountryStatus(app, "GERMANY"));
        // The fraction is earned stars over two per level: 20 of 80 gives 0.25, and adding 2 on
        // levels[39] gives 22/80.
        assertEquals(0.25, lm.getSolvedFraction(app), 1e-9);
        lm.saveScore(app, levels[39], 2);
        assertEquals(22 / 80.0, lm.getSolvedFraction(app), 1e-9);
    }

    @Test
    public void levelDataUpgradeClearsOldScoresOnce() throws Exception {
        // A score written before the manager first runs is cleared by getInstance. After a new
        // score is saved and the manager relaunched, it stays, so the clearing happens once; saved
        // stars also reload into totalStars.
        app.getSharedPreferences(LevelManager.SETTINGS_SCORES_FILENAME, 0).edit()
                .putInt(levels()[0], 2).commit();
        LevelManager lm = LevelManager.getInstance(app);
        assertEquals(0, lm.getScore(app, levels()[0]));
        lm.saveScore(app, levels()[0], 1);
        lm.saveStars(app, 5);
        lm = relaunch();
        assertEquals(1, lm.getScore(app, levels()[0]));
        assertEquals(5, LevelManager.totalStars);
    }
}
