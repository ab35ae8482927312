// Stands in for the maker's reader page view library: the paint used for page text.
package com.iflytek.lab.widget.bookview.canvas;

import android.graphics.Paint;
import android.text.TextPaint;

public class HMTextPaint extends TextPaint {

    public HMTextPaint() {
        super(Paint.ANTI_ALIAS_FLAG);
    }

    public HMTextPaint(int flags) {
        super(flags);
    }

    public HMTextPaint(Paint paint) {
        super(paint);
    }
}
