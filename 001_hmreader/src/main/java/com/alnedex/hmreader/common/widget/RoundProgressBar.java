/*
 * Draws a progress ring: first a light grey full circle, then an arc in the accent colour from the
 * top, going clockwise, sized by progress, and optionally the percentage centred inside. The
 * setters store or clamp their value and invalidate, so onDraw runs again.
 */
package com.alnedex.hmreader.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise with the progress (0..100), with the percentage in the middle.
 */
public class RoundProgressBar extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;
    private boolean drawFileSize = true;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        // Stroke and text sizes are given in dp and scaled by density, so 2 dp is 3 px at density
        // 1.5.
        ringPaint.setStrokeWidth(2 * density);
        textPaint.setColor(Color.rgb(0xF2, 0x6B, 0x3A));
        textPaint.setTextSize(10 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Whether the percentage is written in the middle of the ring. */
    public void setDrawFileSize(boolean drawFileSize) {
        this.drawFileSize = drawFileSize;
        invalidate();
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped, so -5 becomes 0 and 130 becomes 100.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = ringPaint.getStrokeWidth();
        // The oval is inset by the stroke width, so the stroke, which is centred on the oval's
        // edge, stays inside the view.
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        ringPaint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        ringPaint.setColor(Color.rgb(0xF2, 0x6B, 0x3A));
        // -90 degrees is the top. At progress 25 the sweep is 360 * 25 / 100 = 90 degrees, which
        // reaches the right side.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, ringPaint);
        if (drawFileSize) {
            // Moving the baseline by half the negated ascent plus descent centres the glyph box
            // vertically in the view.
            float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(progress + "%", getWidth() / 2f, y, textPaint);
        }
    }
}
