/*
 * Draws one laid-out page of a text chapter from its TextPage lines. The chapter title lines
 * appear at the top of the first page, otherwise the chapter name is drawn small. Under the lines
 * go the playing band and search bands, obtained from the view held as the context's
 * pageDataProvider and moved into page offsets. A bookmark ribbon and the footer follow.
 * drawFooter also returns the page's tap regions, the listen button on a chapter's last page and
 * the protocol label when the context's chapter index is negative, which EPubPageRenderer reuses.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.renderer.page;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.iflytek.lab.IflyApplication;
import com.iflytek.lab.bean.Range;
import com.iflytek.lab.widget.bookview.BookViewAttrs;
import com.iflytek.lab.widget.bookview.BookViewEventNode;
import com.iflytek.lab.widget.bookview.canvas.HMCanvas;
import com.iflytek.lab.widget.helper.ColorOrBitmapBackground;
import com.alnedex.hmreader.app.biz.config.ReadConfig;
import com.alnedex.hmreader.app.biz.converter.bookview.PageRenderContext;
import com.alnedex.hmreader.app.biz.converter.bookview.core.EventNodes;
import com.alnedex.hmreader.app.biz.converter.bookview.epub.PageSummary;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.BookPageRenderer;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.HMRenderer;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.TimeBatteryHelper;
import com.alnedex.hmreader.app.biz.converter.bookview.view.EpubBookView;
import com.alnedex.hmreader.text.TextLine;
import com.alnedex.hmreader.text.TextPage;

import java.util.List;

/**
 * One page of a text chapter: the title on the chapter's first page, the lines with the spoken
 * sentence and search hits marked, a bookmark mark, and the footer (time, page, battery). The last
 * page of a chapter gets the listen button, a web page the "转码协议" label.
 */
public class TextPageRenderer extends BookPageRenderer {

    /**
     * ARGB colours; the two band colours have a partial alpha so the text drawn after them shows
     * through, and the bookmark colour is opaque.
     */
    protected static final int PLAYING_COLOR = 0x4426A69A;
    protected static final int SEARCH_COLOR = 0x66FFC107;
    protected static final int BOOKMARK_COLOR = 0xFFE5534B;

    private final TextPage page;
    private final List<String> chapterNameLines;
    private final int style;
    /**
     * Protected so EPubPageRenderer, which passes no TextPage, can still ask the view for ranges
     * and bookmarks by chapter.
     */
    protected final int chapterIndex;
    protected final String chapterName;

    public TextPageRenderer(TextPage page, List<String> chapterNameLines, int style, int chapterIndex, String chapterName) {
        this.page = page;
        this.chapterNameLines = chapterNameLines;
        this.style = style;
        this.chapterIndex = chapterIndex;
        this.chapterName = chapterName;
    }

    public int getStartOffset() {
        // A null page gives 0 for both offsets, which EPubPageRenderer avoids by overriding these
        // getters.
        return page == null ? 0 : page.getStartOffset();
    }

    /**
     * Exclusive end offset of the page in the chapter text.
     */
    public int getEndOffset() {
        return page == null ? 0 : page.getEndOffset();
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public TextPage getTextPage() {
        return page;
    }

    @Override
    protected BookViewEventNode renderPage(HMCanvas canvas, ColorOrBitmapBackground background, BookViewAttrs viewAttrs, final PageRenderContext context) {
        EpubBookView view = context == null ? null : context.pageDataProvider;
        Paint text = textPaint();
        float vPadding = ReadConfig.getLayout().getVerticalPadding(IflyApplication.getApp());
        float hPadding = ReadConfig.getLayout().horizontalPadding;
        // page must not be null here; the title lines are drawn only when the page reserves a
        // header, which marks the chapter's first page.
        if (page.header.height > 0 && chapterNameLines != null) {
            Paint title = ReadConfig.getTitlePaint();
            // Starting at vPadding minus the ascent puts the top of the first title line at
            // vPadding instead of its baseline.
            float y = vPadding - title.ascent();
            for (String line : chapterNameLines) {
                canvas.drawText(line, hPadding, y, title);
                y += title.getFontSpacing();
            }
        } else if (chapterName != null) {
            Paint footer = ReadConfig.getFooterPaint();
            // With vPadding 80 and a 30-pixel footer text size the name's baseline is at 55,
            // roughly centred in the top padding.
            canvas.drawText(chapterName, hPadding, vPadding / 2 + footer.getTextSize() / 2, footer);
        }
        int nameLength = view == null ? 0 : view.getChapterNameLength(chapterIndex);
        Range playing = view == null ? null : view.getPlayingRange(chapterIndex);
        if (playing != null) {
            // The view's ranges count the chapter name, which page offsets do not; with a name
            // length of 10, playing 110 to 150 becomes 100 to 140. The shift is applied to a new
            // Range, not to the one the view returned.
            playing = new Range(playing).subOffset(nameLength);
        }
        List<Range> hits = view == null ? null : view.getHighlightRanges(chapterIndex);
        // The band height is the larger of font spacing and text size, so a tight line spacing
        // still covers the glyphs.
        float lineHeight = Math.max(text.getFontSpacing(), text.getTextSize());
        for (TextLine line : page.lines) {
            drawRange(canvas, playing, line.startOffset, line.endOffset, line.text, line.left, line.top, line.top + lineHeight, text, PLAYING_COLOR);
            if (hits != null) {
                for (Range hit : hits) {
                    // Each hit gets the same name-length shift as the playing range before being
                    // matched to the line.
                    Range shifted = new Range(hit).subOffset(nameLength);
                    drawRange(canvas, shifted, line.startOffset, line.endOffset, line.text, line.left, line.top, line.top + lineHeight, text, SEARCH_COLOR);
                }
            }
            canvas.drawText(line.text, line.left, line.baseline, text);
        }
        if (view != null && view.hasBookmarkInRange(chapterIndex, getStartOffset(), getEndOffset())) {
            drawBookmark(canvas, viewAttrs.mScreenWidth);
        }
        // The last page is the one whose zero-based index equals pageCount - 1; on it the footer
        // may swap the page label for the listen button.
        return drawFooter(canvas, viewAttrs, context, PageSummary.format(page), page.pageIndex == page.pageCount - 1);
    }

    /**
     * Time on the left, page position in the middle and battery on the right; the listen button
     * instead of the page position on a chapter's last page; the protocol label on web pages.
     */
    protected BookViewEventNode drawFooter(HMCanvas canvas, BookViewAttrs viewAttrs, final PageRenderContext context, String pageInfo, boolean lastPage) {
        int width = viewAttrs.mScreenWidth;
        int height = viewAttrs.mScreenHeight;
        Paint footer = ReadConfig.getFooterPaint();
        float hPadding = ReadConfig.getLayout().horizontalPadding;
        float vPadding = ReadConfig.getLayout().getVerticalPadding(IflyApplication.getApp());
        // The footer baseline is centred in the bottom padding, mirroring the chapter name at the
        // top.
        float y = height - vPadding / 2 + footer.getTextSize() / 2;
        canvas.drawText(TimeBatteryHelper.getCurrentTime(), hPadding, y, footer);
        int scale = TimeBatteryHelper.getBatteryScale();
        // A scale of 0 or less skips the battery text, which also avoids dividing by zero.
        if (scale > 0) {
            // Integer arithmetic: level 45 with scale 50 gives 90%, and fractions are dropped.
            String battery = TimeBatteryHelper.getBatteryLevel() * 100 / scale + "%";
            canvas.drawText(battery, width - hPadding - footer.measureText(battery), y, footer);
        }
        BookViewEventNode node = EventNodes.empty();
        // The listen button needs both the last page and context.canPlay; otherwise the page
        // label, if any, is centred at the footer baseline.
        if (lastPage && context != null && context.canPlay) {
            RectF rect = HMRenderer.drawFooterBitmap(canvas, width, height);
            node.addChild(EventNodes.click(rect, new BookViewEventNode.OnClickListener() {
                @Override
                public void onClick(BookViewEventNode clicked) {
                    perform(context, ACTION_LISTEN);
                }
            }));
        } else if (pageInfo != null) {
            drawCentered(canvas, pageInfo, width / 2f, y, footer);
        }
        // A negative chapter index in the context adds the protocol label in a corner, as a
        // separate tap region alongside the others.
        if (context != null && context.chapterIndex < 0) {
            RectF rect = HMRenderer.drawCornerLabel(canvas, width, height, vPadding / 4);
            node.addChild(EventNodes.click(rect, new BookViewEventNode.OnClickListener() {
                @Override
                public void onClick(BookViewEventNode clicked) {
                    perform(context, ACTION_PROTOCOL);
                }
            }));
        }
        return node;
    }

    protected static void drawBookmark(Canvas canvas, int width) {
        // The ribbon is 14dp wide, hangs from the top edge with its right side 24dp from the
        // screen's right, and has a notch cut from 1.6 up to 1.2 times its width.
        float size = ReadConfig.dpToPx(14);
        float right = width - ReadConfig.dpToPx(24);
        Path path = new Path();
        path.moveTo(right - size, 0);
        path.lineTo(right, 0);
        path.lineTo(right, size * 1.6f);
        path.lineTo(right - size / 2, size * 1.2f);
        path.lineTo(right - size, size * 1.6f);
        path.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(BOOKMARK_COLOR);
        canvas.drawPath(path, paint);
    }
}
