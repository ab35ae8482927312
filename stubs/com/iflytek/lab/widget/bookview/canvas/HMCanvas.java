// Stands in for the maker's reader page view library: the canvas a page renderer draws on.
package com.iflytek.lab.widget.bookview.canvas;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class HMCanvas extends Canvas {

    public HMCanvas() {
    }

    public HMCanvas(Bitmap bitmap) {
        super(bitmap);
    }
}
