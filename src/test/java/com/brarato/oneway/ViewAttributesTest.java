package com.brarato.oneway;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;

public class ViewAttributesTest extends GameTestBase {

    @Test
    public void customViewsReadTheAttributesTheirLayoutsGive() {
        Context context = new ContextThemeWrapper(app, R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        float density = context.getResources().getDisplayMetrics().density;

        StarView star = (StarView) inflater.inflate(R.layout.item_level, null).findViewById(R.id.star_one);
        assertEquals(ContextCompat.getColor(context, R.color.background), star.getFillColor());
        assertEquals(ContextCompat.getColor(context, R.color.background5), star.getStrokeColor());
        assertEquals(2 * density, star.getStrokeWidth(), 0.01f);

        View page = inflater.inflate(R.layout.fragment_country, null);
        CountryNameView name = (CountryNameView) page.findViewById(R.id.countryNameView);
        assertEquals(Color.WHITE, name.getTextColor());
        assertEquals((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32,
                context.getResources().getDisplayMetrics()), name.getTextSize());
    }
}
