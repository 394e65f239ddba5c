/*
 * Paints a screen backdrop with two parts: a star badge near the top-right corner showing
 * LevelManager.totalStars, and a filled "horizon" made of a wide oval plus the rectangle below its
 * middle, all scaled from the view width. When the total changes, pulseAnimator grows the number
 * to 1.5 times its size and back, and the displayed value switches to the new total at the peak.
 * Each draw rebuilds horizont as the upper half of the oval in view coordinates, so getHorizont
 * reflects the last drawn size.
 */
package com.brarato.oneway;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.brarato.oneway.star.StarShape;

public class BackgroundView extends View {

    Paint fillPaint;
    Paint backgroundPaint;
    Paint outlinePaint;
    Path horizont;
    StarShape starShape;
    Paint accentPaint;
    Paint textPaint;

    int shownStars;
    ValueAnimator pulseAnimator;
    float textSizeBase;

    public BackgroundView(Context context) {
        super(context);
        init();
    }

    public BackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        // -1 means nothing has been shown yet, so the first draw takes the current total without a
        // pulse.
        shownStars = -1;

        fillPaint = new Paint();
        fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setAntiAlias(true);


        backgroundPaint = new Paint();
        backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.background));
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        outlinePaint = new Paint();
        outlinePaint.setColor(Color.GREEN);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(5);

        horizont = new Path();

        // 10 dp in pixels; it sizes the star and, doubled, the base text size.
        float size = 10 * getResources().getDisplayMetrics().density;

        starShape = new StarShape((int) size, (int) (size/2));

        accentPaint = new Paint();
        accentPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccentBright));
        accentPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(getResources().getDisplayMetrics().density  * 2);
        textPaint.setAntiAlias(true);
        textSizeBase = size * 2;
        textPaint.setTextSize(textSizeBase);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setFakeBoldText(true);


        // The text scales from 1.0 to 1.5 over 700 ms, then reverses once, so one pulse takes 1400
        // ms and its repeat point is the largest size.
        pulseAnimator = ValueAnimator.ofFloat(1.0f, 1.5f);
        pulseAnimator.setDuration(700);
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.setRepeatCount(1);
        pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame forces a redraw so draw can read the new animated scale.
                invalidate();
            }
        });
        pulseAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Show the new value at the peak of the pulse
                shownStars = LevelManager.totalStars;
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        float width = getWidth();

        // Horizon oval geometry, scaled from the view width
        float computedHeight = width/751*1184;
        // Fixed 751:1184 proportions: with width 375 the oval is about 591.2 wide and 216.7 high,
        // and it is pushed down about 64.9.
        float drawableHeight = computedHeight/1184*434;

        float heightOffset = computedHeight/1184*130;

        {
            canvas.save();

            // The badge is drawn higher by level_select_top_offset.
            canvas.translate(0, -getResources().getDimensionPixelSize(R.dimen.level_select_top_offset));

            // Puts the origin at the star's centre in the top-right corner, then moves it 8 dp
            // left and 8 dp down.
            canvas.translate(getWidth()- starShape.getWidth()/2f, starShape.getHeight()/2f);
            canvas.translate(-8 * getResources().getDisplayMetrics().density, 8 * getResources().getDisplayMetrics().density);
            starShape.draw(canvas, accentPaint);

            // The same textPaint strokes the star outline and fills the number, so its style is
            // set before each use.
            textPaint.setStyle(Paint.Style.STROKE);
            starShape.draw(canvas, textPaint);

            final int totalStars = LevelManager.totalStars;
            // While a pulse runs, the size is the base times the animated factor (1.0 to 1.5).
            float currentSize = textSizeBase;
            if(pulseAnimator.isRunning()) {
                currentSize = textSizeBase * (Float)pulseAnimator.getAnimatedValue();
            }

            // When the total changes, only the pulse starts here. shownStars keeps the old
            // number until onAnimationRepeat swaps it at the peak. A running pulse is not
            // restarted.
            if(shownStars != -1 && shownStars != totalStars) {
                if(!pulseAnimator.isRunning())
                    pulseAnimator.start();
            } else if(shownStars == -1) {
                shownStars =  totalStars;
            }

            String starsText = String.valueOf(shownStars);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize(currentSize);

            // The text is right-aligned, so x is its right edge, left of the star's centre by 0.75
            // star widths.
            canvas.drawText(starsText, -starShape.getWidth() * 0.75f, starShape.getHeight()/2.25f, textPaint);
            canvas.restore();
        }


        {
            canvas.save();

            // The oval is wider than the view, so it shifts left by half the overhang to stay
            // centred: width 375 gives a shift of about -108.1.
            canvas.translate(-(computedHeight - width)/2, heightOffset);
            RectF rect = new RectF(0, 0, computedHeight, drawableHeight);
            canvas.drawOval(rect, fillPaint);

            canvas.restore();

            canvas.save();

            canvas.translate(0,  drawableHeight/2 + heightOffset);
            // The fill starts at the oval's vertical middle and runs 10 px past the bottom edge,
            // leaving no gap under the curve.
            canvas.drawRect(0, 0, width, getHeight() - (drawableHeight/2) - heightOffset + 10  , fillPaint);

            canvas.restore();

            horizont.reset();
            // rect is still at the origin, so it gets the same shift as the oval before the arc is
            // taken; start 180 with sweep 180 traces the top half from left to right.
            rect.offset(-(computedHeight - width)/2, heightOffset);
            horizont.arcTo(rect, 180, 180);
        }
    }

    /**
     * The same Path object is reset and refilled on each draw.
     */
    public Path getHorizont() {
        return horizont;
    }
}
