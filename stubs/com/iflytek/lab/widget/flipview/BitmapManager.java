// Stand-in for the maker's UI library (com.iflytek.lab.widget): written from the app's calls.
package com.iflytek.lab.widget.flipview;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/** Page bitmaps for page flipping, reused while their size fits and freed by release(). */
public class BitmapManager {

    private static final BitmapManager INSTANCE = new BitmapManager();

    private final List<Bitmap> bitmaps = new ArrayList<>();

    public static BitmapManager getInstance() {
        return INSTANCE;
    }

    /** A bitmap of the size: the index-th one kept, made anew when missing or of another size. */
    public synchronized Bitmap obtain(int index, int width, int height) {
        while (bitmaps.size() <= index) {
            bitmaps.add(null);
        }
        Bitmap b = bitmaps.get(index);
        if (b == null || b.isRecycled() || b.getWidth() != width || b.getHeight() != height) {
            b = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
            bitmaps.set(index, b);
        }
        return b;
    }

    public synchronized void release() {
        for (Bitmap b : bitmaps) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        bitmaps.clear();
    }
}
