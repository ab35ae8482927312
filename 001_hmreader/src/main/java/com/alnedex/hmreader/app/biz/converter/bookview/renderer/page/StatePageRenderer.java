/*
 * Draws a page with one centred message and an optional button through drawStatePage; the default
 * constructor gives the off-the-shelf message with no button. PageRendererFactory builds one of
 * these for each non-page state.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.renderer.page;

import com.iflytek.lab.widget.bookview.BookViewAttrs;
import com.iflytek.lab.widget.bookview.BookViewEventNode;
import com.iflytek.lab.widget.bookview.canvas.HMCanvas;
import com.iflytek.lab.widget.helper.ColorOrBitmapBackground;
import com.alnedex.hmreader.app.biz.converter.bookview.PageRenderContext;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.BookPageRenderer;

/**
 * A page that only tells a state: by default the book is off the shelf. With a button the tap
 * reports ACTION_START (buy, download) or ACTION_RETRY.
 */
public class StatePageRenderer extends BookPageRenderer {

    /**
     * Public aliases of the protected action codes, so creators can pass them to the constructor.
     */
    public static final int START = ACTION_START;
    public static final int RETRY = ACTION_RETRY;

    private final String message;
    private final String button;
    private final int action;

    public StatePageRenderer() {
        this("该书已下架，暂时无法阅读", null, 0);
    }

    /**
     * A null button means no tap region, and action is then ignored; 0 is used for those pages.
     */
    public StatePageRenderer(String message, String button, int action) {
        this.message = message;
        this.button = button;
        this.action = action;
    }

    @Override
    protected BookViewEventNode renderPage(HMCanvas canvas, ColorOrBitmapBackground background, BookViewAttrs viewAttrs, PageRenderContext context) {
        return drawStatePage(canvas, viewAttrs, context, null, message, button, action);
    }
}
