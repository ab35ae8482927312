/*
 * Shows a loading page with the text set through setText drawn as a single title line near the top
 * and the loading message in the middle. It has no button and reports no taps.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.renderer.page;

import com.iflytek.lab.widget.bookview.BookViewAttrs;
import com.iflytek.lab.widget.bookview.BookViewEventNode;
import com.iflytek.lab.widget.bookview.canvas.HMCanvas;
import com.iflytek.lab.widget.helper.ColorOrBitmapBackground;
import com.alnedex.hmreader.app.biz.converter.bookview.PageRenderContext;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.BookPageRenderer;

import java.util.Collections;

/**
 * A page with one text in the middle: the chapter being loaded.
 */
public class TextContentPageRenderer extends BookPageRenderer {

    private String text;

    /**
     * Must be called before drawing for the title to appear; while text is null only the loading
     * message is drawn.
     */
    public void setText(String text) {
        this.text = text;
    }

    @Override
    protected BookViewEventNode renderPage(HMCanvas canvas, ColorOrBitmapBackground background, BookViewAttrs viewAttrs, PageRenderContext context) {
        return drawStatePage(canvas, viewAttrs, context, text == null ? null : Collections.singletonList(text), "正在加载…", null, 0);
    }
}
