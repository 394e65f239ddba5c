/*
 * Animates each page of a ViewPager as it scrolls. The recycler view fades and moves down as the
 * page leaves the centre, and the locked view moves down with it. The name view receives the raw
 * position and is shifted against the page's movement.
 */
package com.brarato.oneway;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.support.v4.view.ViewPager;
import android.view.View;

public class CountryPageTransformer implements ViewPager.PageTransformer {

    PathMeasure pathMeasure;

    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();
        CountryNameView nameView = page.findViewById(R.id.countryNameView);
        // Alpha stays 1.0 while the page is within 0.2 of centre, then falls linearly: position
        // 0.5 gives 0.7 and 1.0 gives 0.2. Both branches give 1.0 at 0.2, so the fade has no jump.
        float value = Math.abs(position) > 0.2f ? 1.2f - Math.abs(position) : 1.0f;
        View recyclerView = page.findViewById(R.id.recyclerView);
        recyclerView.setAlpha(value);
        View lockedView = page.findViewById(R.id.locked_view);

        nameView.setxOffset(position);
        // Moves the name view by the page's scroll distance in the opposite direction: at position
        // 0.5 it sits half a page width left of the page's own left edge.
        nameView.setX(-pageWidth * position);
        // The drop is 200 px per page of distance, so position -0.5 gives 100.
        float yTranslation = Math.abs(position) * 200;
        recyclerView.setTranslationY(yTranslation);
        lockedView.setTranslationY(yTranslation);
    }

    void initPathMeasure(BackgroundView backgroundView) {
        Path path = backgroundView.getHorizont();
        // The horizon path is measured as drawn, not force-closed.
        pathMeasure = new PathMeasure(path, false);
    }
}
