/*
 * Draws a star centered in the view, filled and then outlined, with the colors, stroke width,
 * inner-radius fraction and a line-style flag taken from XML attributes or setters. The StarShape
 * is sized from the view, with outer radius r = min(width, height) / 2 - strokeWidth and inner
 * radius r * innerFraction. onSizeChanged, setStrokeWidth and setInnerFraction rebuild the shape,
 * and every setter rebuilds the paints and invalidates.
 */
package com.brarato.oneway;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.brarato.oneway.star.StarShape;

public class StarView extends View {

    StarShape star;
    Paint fillPaint, strokePaint;
    private float strokeWidth = 10;
    private boolean altLineStyle;

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        // Example: a 200 x 100 view with a stroke of 10 gives r = 100 / 2 - 10 = 40 and, at
        // fraction 0.5, an inner radius of 20; the stroke is centered on the outline, so half of
        // it still fits inside the view.
        int r = (int) (Math.min(getWidth(),getHeight())/2-strokeWidth);
        star = new StarShape(r,(int) (r*innerFraction));
        initPaints();
        invalidate();
    }

    /**
     * These defaults apply to the one-argument constructor; when built from XML, the fill defaults
     * to colorAccentBright instead.
     */
    int fillColor = Color.YELLOW, strokeColor = Color.WHITE;
    float innerFraction = 0.5f;

    public StarView(Context context) {
        super(context);

        initPaints();
    }

    public StarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
        initPaints();
    }

    public StarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs);
        initPaints();
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        initPaints();
        invalidate();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        initPaints();
        invalidate();
    }

    public float getInnerFraction() {
        return innerFraction;
    }

    public void setInnerFraction(float innerFraction) {
        this.innerFraction = innerFraction;
        // Rebuilt with the radius rule of setStrokeWidth, so the new inner radius shows.
        int r = (int) (Math.min(getWidth(),getHeight())/2-strokeWidth);
        star = new StarShape(r,(int) (r*innerFraction));
        initPaints();
        invalidate();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray;
        try {
            // If the StarView styleable fields are absent at run time, NoSuchFieldError leaves all
            // fields at their defaults.
            typedArray = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.StarView,
                    0, 0);
        } catch (NoSuchFieldError e) {
            return;
        }
        try {
            // Indexes 0 to 4 are used in place of the generated R.styleable index constants, so
            // they must match the attribute positions in that array.
            fillColor = typedArray.getColor(0, ContextCompat.getColor(context, R.color.colorAccentBright));
            strokeColor = typedArray.getColor(1, Color.WHITE);
            strokeWidth = typedArray.getDimension(2, 10f);
            // With base and parent base 1, getFraction returns the fraction as written; for
            // example, 50% gives 0.5.
            innerFraction = typedArray.getFraction(3, 1, 1, 0.5f);
            altLineStyle = typedArray.getBoolean(4, false);
        } finally {
            typedArray.recycle();
        }
    }

    void initPaints() {
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);
        fillPaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(strokeColor);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(strokeWidth);

        if (altLineStyle) {
            // the alternative line style currently has no effect on the paint
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int r = (int) (Math.min(w, h) / 2 - strokeWidth);
        star = new StarShape(r, (int) (r * innerFraction));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until onSizeChanged has built the shape.
        if (star != null) {
            if (fillPaint == null)
                initPaints();
            // Moving the origin to the view's center centers the star, and the fill is drawn first
            // so the outline stays on top.
            canvas.translate(getWidth() / 2, getHeight() / 2);
            star.draw(canvas, fillPaint);
            star.draw(canvas, strokePaint);
        }
    }

    public void setAltLineStyle(boolean altLineStyle) {
        this.altLineStyle = altLineStyle;
        initPaints();
        invalidate();
    }
}
