/*
 * Writes a text along the top half of the same oval horizon that BackgroundView paints, centred on
 * the arc and shifted sideways by xOffset. When LevelManager reports a positive solved level for
 * the text, up to level × 20 of the 40 looping particles are drawn as small star shapes that rise
 * from the horizon, sway and spin, clipped to the area above the arc. textPath and clipPath are
 * built lazily in onDraw and cleared on resize. initPaints recreates the paints and the particles,
 * and detaching cancels the particle animators.
 */
package com.brarato.oneway;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.brarato.oneway.star.StarShape;

import java.util.ArrayList;

public class CountryNameView extends View {

    private String text;
    private int textSize;
    private int textColor;
    private Paint textPaint;
    Path textPath;
    Path clipPath;
    RectF bounds;
    ArrayList<Particle> particles;
    private int particleLevel;
    private Paint accentFillPaint;
    private Paint strokePaint;
    StarShape shapeDrawer;

    private float xOffset = 0f;

    /**
     * Each particle loops over 10 s until it is rebuilt or the view is detached. A random start
     * time keeps the particles out of step.
     * offset 0 means no x position has been picked yet.
     */
    class Particle {
        ValueAnimator animator;
        float offset;

        Particle() {
            // onDraw reads the interpolated fraction rather than this value range, so the
            // accelerate interpolator makes particles speed up as they rise.
            animator = ValueAnimator.ofFloat(0.1f, 1.0f);
            animator.setDuration(10000);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new AccelerateInterpolator());

            animator.start();
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // With 40 particles, each animation frame triggers redraws from every running
                    // animator.
                    invalidate();
                }
            });
            // The start is jumped to a random point within the 10 s cycle so particles are spread
            // along their paths.
            animator.setCurrentPlayTime((long) (animator.getDuration() * Math.random()));
        }
    }


    public CountryNameView(Context context) {
        super(context);
        // Without attributes, textColor and textSize keep their zero defaults and text stays null.
        initPaints();
    }

    public CountryNameView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read first because initPaints uses textColor and textSize.
        readAttributes(context, attrs);
        initPaints();
    }

    public CountryNameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(context, attrs);
        initPaints();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        updateParticleLevel();
        invalidate();
    }

    private void updateParticleLevel() {
        // The solved level for the current text decides how many particles onDraw shows (level ×
        // 20).
        particleLevel = LevelManager.getInstance(getContext()).getCountrySolved(getContext(), text);
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        // initPaints also replaces the paths and restarts all particles with new random phases.
        initPaints();
        invalidate();
    }

    private void initPaints() {
        // On API 19 and lower this view is drawn with a software layer.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setFakeBoldText(true);
        textPath = new Path();
        clipPath = new Path();


        // Old animators are cancelled so they stop invalidating once replaced.
        if (particles != null) {
            for (Particle p : particles) p.animator.cancel();
        }
        particles = new ArrayList<>();

        // onDraw shows at most particleLevel × 20 of these, so level 2 or higher shows all 40.
        for(int i = 0; i < 40; i++ )
            particles.add(new Particle());

        accentFillPaint = new Paint();
        accentFillPaint.setStyle(Paint.Style.FILL);
        accentFillPaint.setColor(getResources().getColor(R.color.colorAccentBright));
        accentFillPaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(0);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a;
        try {
            a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.CountryNameView,
                    0, 0);
        } catch(NoSuchFieldError e) {
            // The styleable may be missing at runtime; keep the defaults then.
            return;
        }

        try {
            // Indices 0–2 follow the attribute order in the CountryNameView styleable; the
            // defaults are black and 20 px.
            textColor = a.getColor(0, Color.BLACK);
            textSize = a.getDimensionPixelSize(1, 20);
            text = a.getString(2);
            updateParticleLevel();
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();

        // Same geometry as BackgroundView, so the text follows the painted horizon.
        float computedHeight = width/751*1184;
        float drawableHeight = computedHeight/1184*434;

        float heightOffset = computedHeight/1184*130;

        // bounds is rebuilt only when the oval's size changes, i.e. after a width change.
        if(bounds == null || bounds.width() != computedHeight || bounds.height() != drawableHeight) {
            bounds = new RectF(0, 0, computedHeight, drawableHeight);
            bounds.offset(-(computedHeight - width)/2, heightOffset);
        }

        // Built once; onSizeChanged and initPaints clear it so it is rebuilt for the new bounds.
        if(textPath.isEmpty()) {
                textPath.arcTo(bounds, 180, 180);
        }

        // Closed region from the oval's left end, over the top arc, to the top-right and top-left
        // corners, so particles show only above the horizon.
        if(clipPath.isEmpty()) {
            clipPath.moveTo(bounds.left, bounds.centerY());
            clipPath.arcTo(bounds, 180, 180);
            clipPath.lineTo(getWidth(), 0);
            clipPath.lineTo(0, 0);
            clipPath.close();
        }

        if(particleLevel > 0) {
            ensureShapeDrawer();

            canvas.save();
            canvas.clipPath(clipPath);

            // Rising, swaying and spinning shapes above the horizon
            for(int i = 0; i < particleLevel * 20; i++) {
                // Guards against levels above 2 asking for more than the 40 particles.
                if(i >= particles.size()) break;

                Particle p = particles.get(i);

                if(p.offset == 0) {
                    // The x position is picked once within the middle 80% of the width, e.g.
                    // 40–360 for width 400.
                    p.offset = (float) (getWidth() * 0.1f + getWidth() * 0.8f * Math.random());
                }

                canvas.save();
                canvas.translate(getWidth() * xOffset, 0);
                canvas.translate(p.offset, 0);
                // Sideways sway of up to 30 dp, using sine of twice the fraction (0–2 rad over one
                // cycle).
                canvas.translate(30 * (float)Math.sin(p.animator.getAnimatedFraction() * 2) * getResources().getDisplayMetrics().density, 0);
                // At fraction 0 this is drawableHeight/2 + heightOffset, the oval's centre line;
                // at 1 it is -heightOffset, above the view top.
                canvas.translate(0, (drawableHeight/2 + heightOffset * 2) * (1 - p.animator.getAnimatedFraction()) - heightOffset);

                // The start angle is spread by 20° per index, plus two full turns per cycle; even
                // indices turn the other way.
                float ang = i * 20 + p.animator.getAnimatedFraction() * 360 * 2;
                canvas.rotate((i % 2 == 0) ? -ang : ang);
                shapeDrawer.draw(canvas, accentFillPaint);
                shapeDrawer.draw(canvas, strokePaint);
                canvas.restore();
            }
            canvas.restore();
        }

        // The arc length is used to centre the text on it.
        PathMeasure pathMeasure = new PathMeasure(textPath, false);
        float textWidth = textPaint.measureText(text);

        // The size shrinks by 0.7 each step until the text fits, e.g. 40 → 28 → 19, and the
        // reduced textSize is kept for later draws.
        while(textWidth > getWidth()) {
            textSize *= 0.7f;
            textPaint.setTextSize(textSize);

            textWidth = textPaint.measureText(text);
        }
        // Centre of the arc minus half the text width, moved along by xOffset times the arc
        // length, while particles move by xOffset times the view width.
        canvas.drawTextOnPath(text, textPath, pathMeasure.getLength()/2 + xOffset * pathMeasure.getLength()  - textWidth/2, 0, textPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Clearing both paths makes onDraw rebuild them from the new bounds.
        clipPath.reset();
        textPath.reset();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The particles would otherwise keep running, and keep this view alive and redrawing.
        for (Particle p : particles) p.animator.cancel();
    }

    private void ensureShapeDrawer() {
        if(shapeDrawer == null) {
            // 5 dp, half the size of BackgroundView's star.
            float size = getResources().getDisplayMetrics().density * 5;
            shapeDrawer = new StarShape((int) size, (int) (size * 0.5f));
        }
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        // Only stores the value; textPaint picks it up the next time initPaints runs, e.g. through
        // setTextColor.
        this.textSize = textSize;
    }

    public float getxOffset() {
        return xOffset;
    }

    public void setxOffset(float xOffset) {
        // A fraction of the view width; 0 keeps the text and particles centred.
        this.xOffset = xOffset;
        invalidate();
    }
}
