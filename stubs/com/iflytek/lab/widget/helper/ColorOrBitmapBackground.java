// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.widget.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/** A page background: a plain colour, or a bitmap stretched over the page. */
public class ColorOrBitmapBackground {

    private final int color;
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public ColorOrBitmapBackground(int color) {
        this.color = color;
        this.bitmap = null;
    }

    public ColorOrBitmapBackground(Bitmap bitmap) {
        this.color = 0;
        this.bitmap = bitmap;
    }

    public int getColor() {
        return color;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void draw(Canvas canvas) {
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, null, canvas.getClipBounds(), paint);
        } else {
            canvas.drawColor(color);
        }
    }
}
