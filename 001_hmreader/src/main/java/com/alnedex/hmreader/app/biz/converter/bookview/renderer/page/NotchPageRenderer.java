/*
 * Draws the load-error page with a retry button through drawStatePage. In full-screen mode with a
 * notch, the height it is given grows by the notch, so everything laid out from the height moves
 * down.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.renderer.page;

import com.iflytek.lab.widget.bookview.BookViewAttrs;
import com.iflytek.lab.widget.bookview.BookViewEventNode;
import com.iflytek.lab.widget.bookview.canvas.HMCanvas;
import com.iflytek.lab.widget.helper.ColorOrBitmapBackground;
import com.alnedex.hmreader.app.biz.converter.bookview.PageRenderContext;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.BookPageRenderer;

/**
 * The full-screen load-error page with a retry button. Its content sits in the middle of the
 * screen, below a notch of notchHeight pixels.
 */
public class NotchPageRenderer extends BookPageRenderer {

    private final int notchHeight;
    private final boolean fullScreen;

    public NotchPageRenderer(int notchHeight, boolean fullScreen) {
        this.notchHeight = notchHeight;
        this.fullScreen = fullScreen;
    }

    @Override
    protected BookViewEventNode renderPage(HMCanvas canvas, ColorOrBitmapBackground background, BookViewAttrs viewAttrs, PageRenderContext context) {
        BookViewAttrs attrs = viewAttrs;
        // On a 2000-pixel screen with an 80-pixel notch, the message moves from y 1000 to 1040 and
        // the button follows it; without both conditions the view's own attrs are used.
        if (fullScreen && notchHeight > 0) {
            // the lower part of the screen below the notch is used, so nothing hides under it
            attrs = new BookViewAttrs(viewAttrs.mScreenWidth, viewAttrs.mScreenHeight + notchHeight);
        }
        return drawStatePage(canvas, attrs, context, null, "加载失败，请检查网络", "重新加载", ACTION_RETRY);
    }
}
