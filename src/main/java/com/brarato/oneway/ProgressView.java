/*
 * Draws a horizontal progress bar for the fraction of solved levels, read from LevelManager on
 * each init, with the whole-number percentage beside it. The bar and its frame take the left 80%
 * of the width, and the text is centered in the remaining 20%.
 */
package com.brarato.oneway;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public class ProgressView extends View {

    double progress;
    Paint primaryPaint,accentPaint,lightPaint;
    TextPaint textPaint;

    public ProgressView(Context context) {
        super(context);
        init(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * In the layout editor, progress is fixed at 0.5 instead of being read from LevelManager.
     */
    void init(Context context) {

        if(isInEditMode())
            progress = 0.5;
        else
            progress = LevelManager.getInstance(context).getSolvedFraction(context);

        textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Text size is 70% of the view height, which is 0 before layout; onSizeChanged runs init
        // again so the size follows the real height.
        textPaint.setTextSize(this.getHeight() * 0.7f);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
        textPaint.setStrokeWidth(getResources().getDisplayMetrics().density);

        primaryPaint = new Paint();
        primaryPaint.setStyle(Paint.Style.FILL);
        primaryPaint.setColor(context.getResources().getColor(R.color.colorPrimary));

        accentPaint = new Paint();
        accentPaint.setColor(context.getResources().getColor(R.color.colorAccent));
        accentPaint.setStyle(Paint.Style.FILL);

        lightPaint = new Paint();
        lightPaint.setColor(context.getResources().getColor(R.color.colorAccentLight));
        lightPaint.setStyle(Paint.Style.FILL);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        init(getContext());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(isInEditMode())
            init(getContext());

        float barWidthFraction = 0.8f;
        // addend is half the width left beside the bar: a width of 200 gives (200 - 160) / 2 = 20,
        // so the text is centered at x = 180.
        float addend = (getWidth() - barWidthFraction * getWidth()) / 2f;

        // The cast truncates, so 0.456 shows as 45%.
        canvas.drawText((int)(progress * 100) + "%",
                getWidth() - addend,
                getHeight() - textPaint.getFontMetrics().descent-5f, textPaint);

        float s = getHeight() * 0.4f;

        float h = getHeight() * 0.2f;
        canvas.save();
        canvas.translate(0,getHeight()/2);
        // The light bar is 20% of the height tall, centered vertically, and grows to 80% of the
        // width times progress.
        canvas.drawRect(0,-h/2,(float) (barWidthFraction * getWidth() * progress),h/2,lightPaint);
        // The marker square is 2s wide and s tall, with s = 40% of the height; moving its center
        // to the bar end minus s puts its right edge exactly at the bar end.
        canvas.translate((float)(barWidthFraction * getWidth() * progress)-s,0);
        canvas.drawRect(-s,-s/2,s,s/2,accentPaint);
        canvas.restore();

        canvas.drawLine(0,getHeight()-1, barWidthFraction * getWidth(),getHeight()-1,textPaint);
        canvas.drawLine(0,0,0,getHeight()-1,textPaint);
        canvas.drawLine(barWidthFraction * getWidth(),0,barWidthFraction * getWidth(),getHeight()-1,textPaint);
    }

}
