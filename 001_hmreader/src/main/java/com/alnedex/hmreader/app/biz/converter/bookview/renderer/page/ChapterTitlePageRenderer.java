/*
 * Draws the pay page of a chapter or book that must be bought: the chapter name lines as titles, a
 * message and a buy button, through drawStatePage. The constructor's state chooses the wording,
 * and both variants report ACTION_START when tapped.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.renderer.page;

import com.iflytek.lab.widget.bookview.BookViewAttrs;
import com.iflytek.lab.widget.bookview.BookViewEventNode;
import com.iflytek.lab.widget.bookview.canvas.HMCanvas;
import com.iflytek.lab.widget.helper.ColorOrBitmapBackground;
import com.alnedex.hmreader.app.biz.converter.bookview.PageRenderContext;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.BookPageRenderer;

import java.util.List;

/**
 * The page of a chapter still to be bought: its title, the price note and the buy button. State 3
 * is a book sold as a whole, state 4 a book sold by chapter.
 */
public class ChapterTitlePageRenderer extends BookPageRenderer {

    /**
     * Public and set by the caller before drawing; left null, the page has no title lines.
     */
    public List<String> chapterNameLines;
    private final int state;

    public ChapterTitlePageRenderer(int state) {
        this.state = state;
    }

    @Override
    protected BookViewEventNode renderPage(HMCanvas canvas, ColorOrBitmapBackground background, BookViewAttrs viewAttrs, PageRenderContext context) {
        // Only state 3 gets the whole-book wording; any other value, not just 4, is treated as a
        // per-chapter sale.
        String message = state == 3 ? "本书需购买后阅读" : "本章为付费章节";
        String button = state == 3 ? "购买本书" : "购买本章";
        return drawStatePage(canvas, viewAttrs, context, chapterNameLines, message, button, ACTION_START);
    }
}
