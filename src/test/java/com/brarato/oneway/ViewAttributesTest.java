/*
 * Checks that the custom views take their colours and sizes from their layout attributes. Then it
 * draws a StarView and measures it to check that its five inner notches lie at the same depth from
 * the centre.
 */
package com.brarato.oneway;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

public class ViewAttributesTest extends GameTestBase {

    @Test
    public void customViewsReadTheAttributesTheirLayoutsGive() {
        // Layouts are inflated under AppTheme, so the colour and dimension references in them
        // resolve the way they do in the app.
        Context context = new ContextThemeWrapper(app, R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        float density = context.getResources().getDisplayMetrics().density;

        StarView star = (StarView) inflater.inflate(R.layout.item_level, null).findViewById(R.id.star_one);
        assertEquals(ContextCompat.getColor(context, R.color.background), star.getFillColor());
        assertEquals(ContextCompat.getColor(context, R.color.background5), star.getStrokeColor());
        // The stroke is 2dp, so with a density of 2 it is 4 pixels, within 0.01.
        assertEquals(2 * density, star.getStrokeWidth(), 0.01f);

        View page = inflater.inflate(R.layout.fragment_country, null);
        CountryNameView name = (CountryNameView) page.findViewById(R.id.countryNameView);
        assertEquals(Color.WHITE, name.getTextColor());
        // 32sp is converted to pixels and cut to an int, because getTextSize returns an int here.
        assertEquals((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32,
                context.getResources().getDisplayMetrics()), name.getTextSize());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void starViewsNotchesAllReachTheSameDepth() {
        StarView star = new StarView(app);
        // A square of 820 pixels puts the centre at (410, 410), the starting point of every walk
        // below.
        star.layout(0, 0, 820, 820);
        Bitmap drawn = Bitmap.createBitmap(820, 820, Bitmap.Config.ARGB_8888);
        star.draw(new Canvas(drawn));

        // Fill from the centre out, toward each notch between two points of the upright star.
        int[] depth = new int[5];
        for (int k = 0; k < 5; k++) {
            // Angles go clockwise from straight up, and x shrinks with the sine: k = 0 aims 36
            // degrees left of up, and k = 1 aims 108 degrees, which is down and to the left.
            double toward = Math.toRadians(36 + 72 * k);
            // The walk stops at the first pixel that is not the fill colour, so depth[k] counts
            // the filled pixels between the centre and the notch.
            while (drawn.getPixel((int) Math.round(410 - depth[k] * Math.sin(toward)),
                    (int) Math.round(410 - depth[k] * Math.cos(toward))) == star.getFillColor()) depth[k]++;
        }
        // Each notch may differ from the first by up to 2 pixels, and the message prints all five
        // depths.
        for (int k = 0; k < 5; k++) assertEquals(Arrays.toString(depth), depth[0], depth[k], 2);
    }
}
