/*
 * Paints nothing on the canvas and returns an empty event node, so the page has no tap targets.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.renderer.page;

import com.iflytek.lab.widget.bookview.BookViewAttrs;
import com.iflytek.lab.widget.bookview.BookViewEventNode;
import com.iflytek.lab.widget.bookview.canvas.HMCanvas;
import com.iflytek.lab.widget.helper.ColorOrBitmapBackground;
import com.alnedex.hmreader.app.biz.converter.bookview.PageRenderContext;
import com.alnedex.hmreader.app.biz.converter.bookview.core.EventNodes;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.BookPageRenderer;

/**
 * A page with only the background, for a page index the chapter does not have.
 */
public class BlankPageRenderer extends BookPageRenderer {

    @Override
    protected BookViewEventNode renderPage(HMCanvas canvas, ColorOrBitmapBackground background, BookViewAttrs viewAttrs, PageRenderContext context) {
        return EventNodes.empty();
    }
}
