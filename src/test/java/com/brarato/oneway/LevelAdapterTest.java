/*
 * Feeds two rounds of star counts into LevelAdapter and binds every row after each round. Each row
 * is encoded as its board-size text plus which of its two stars are flagged as animating, and all
 * eight results are compared as one string. In the first round every row reads "--" even where
 * stars were set, so only gains after a later refresh animate. Position 0 goes 0→1 and gives "1-",
 * position 1 goes 1→2 and gives "-2", position 2 goes 0→2 and gives "12", and position 3 stays at
 * 2 with "--".
 */
package com.brarato.oneway;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;

import org.junit.Test;

public class LevelAdapterTest extends GameTestBase {

    @Test
    public void showsBoardSizeAndAnimatesOnlyStarsGainedSinceTheLastRefresh() {
        LevelAdapter adapter = new LevelAdapter("?", "GERMANY", new String[]{"A", "B", "C", "D"},
                new String[]{"level_5_8_x", "level_9_10_x", "level_17_20_x", "level_8_8_x"},
                new int[]{1, 2}, new int[]{3, 4});
        int[] loaded = {0, 1, 0, 2};
        int[] refreshed = {1, 2, 2, 2};
        String expected = "";
        for (int i = 0; i < 4; i++) adapter.setStars(i, loaded[i]);
        for (int i = 0; i < 4; i++) expected += animating(adapter, i) + " ";
        for (int i = 0; i < 4; i++) adapter.setStars(i, refreshed[i]);
        for (int i = 0; i < 4; i++) expected += animating(adapter, i) + " ";
        assertEquals("3x5:-- 7x7:-- 11x13:-- 5x5:-- 3x5:1- 7x7:-2 11x13:12 5x5:-- ", expected);
    }

    /**
     * Each call creates a fresh holder inside an AppTheme-wrapped context and binds it, so its
     * flags come only from this bind.
     */
    static String animating(LevelAdapter adapter, int position) {
        LevelAdapter.LevelViewHolder h = (LevelAdapter.LevelViewHolder)
                adapter.onCreateViewHolder(new FrameLayout(new ContextThemeWrapper(app, R.style.AppTheme)), 0);
        adapter.onBindViewHolder(h, position);
        return text(h.itemView, R.id.textViewLevelSize) + ":"
                + (h.starOneAnimating ? "1" : "-") + (h.starTwoAnimating ? "2" : "-");
    }
}
