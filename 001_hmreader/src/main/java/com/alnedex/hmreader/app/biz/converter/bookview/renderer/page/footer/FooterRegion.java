/*
 * Keeps one shared, mutable rectangle for the footer strip, which layout overwrites in place, so
 * every reader sees the values of the most recent layout call.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.renderer.page.footer;

import android.graphics.Paint;
import android.graphics.RectF;

import com.iflytek.lab.IflyApplication;
import com.alnedex.hmreader.app.biz.config.ReadConfig;

/**
 * The strip at the bottom of a page where the footer (time, page, listen button) is drawn.
 */
public class FooterRegion {

    public static final RectF bounds = new RectF();

    /**
     * Places the strip for a page of that size; the strip is as high as the page's bottom padding
     * and at least two footer lines.
     */
    public static synchronized void layout(Paint paint, int pageWidth, int pageHeight) {
        Paint footerPaint = paint != null ? paint : ReadConfig.getFooterPaint();
        // The height is the larger of the layout's vertical padding and two footer text lines. For
        // example, padding 60 with text size 36 gives 72, so the strip spans pageHeight-72 to
        // pageHeight.
        float height = Math.max(ReadConfig.getLayout().getVerticalPadding(IflyApplication.getApp()), footerPaint.getTextSize() * 2);
        bounds.set(0, pageHeight - height, pageWidth, pageHeight);
    }
}
