// Stand-in for the maker's UI library (com.iflytek.lab.widget): written from the app's calls.
package com.iflytek.lab.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A small battery: an outline with a cap, filled as wide as the level (in px inside a 4 px border). */
public class BatteryView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = 0xFF999999;
    private int level;

    public BatteryView(Context context) {
        super(context);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    /** The width of the filled part in px. */
    public void setLevel(int level) {
        this.level = level;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        int cap = 2;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f);
        canvas.drawRect(new RectF(1, 1, w - cap - 1, h - 1), paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(w - cap, h / 3f, w, h * 2 / 3f, paint);
        int fill = Math.max(0, Math.min(level, w - cap - 4 - 2));
        canvas.drawRect(4, 4, 4 + fill, h - 4, paint);
    }
}
