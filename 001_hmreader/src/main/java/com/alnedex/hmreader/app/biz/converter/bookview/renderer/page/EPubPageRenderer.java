/*
 * Draws one cut EPUB page from its positioned items, reusing TextPageRenderer's footer and
 * bookmark drawing. Text pieces are clipped from their elements and drawn over the playing and
 * search bands. Pictures are drawn scaled into their bounds. Picture and link items become tap
 * regions that report to the view held as the context's pageDataProvider. Offsets come from the
 * EPubPage, not from a TextPage.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.renderer.page;

import android.graphics.Paint;
import android.graphics.RectF;

import com.iflytek.epub.bean.EPubPage;
import com.iflytek.epub.bean.EPubPageItem;
import com.iflytek.epub.reader.xhtml.model.HMImageElement;
import com.iflytek.epub.reader.xhtml.model.HMPlainTextElement;
import com.iflytek.lab.IflyApplication;
import com.iflytek.lab.bean.Range;
import com.iflytek.lab.widget.bookview.BookViewAttrs;
import com.iflytek.lab.widget.bookview.BookViewEventNode;
import com.iflytek.lab.widget.bookview.canvas.HMCanvas;
import com.iflytek.lab.widget.helper.ColorOrBitmapBackground;
import com.alnedex.hmreader.app.biz.config.ReadConfig;
import com.alnedex.hmreader.app.biz.converter.bookview.PageRenderContext;
import com.alnedex.hmreader.app.biz.converter.bookview.core.EventNodes;
import com.alnedex.hmreader.app.biz.converter.bookview.view.EpubBookView;

import java.util.List;

/**
 * One cut page of an EPUB spine item: its text pieces and pictures, with the spoken sentence and
 * search hits marked. Pictures and links can be tapped.
 */
public class EPubPageRenderer extends TextPageRenderer {

    private final EPubPage page;

    public EPubPageRenderer(EPubPage page, int flags) {
        // The base class gets no TextPage and no title lines; the chapter index is the spine index
        // plus 1, so spine 0 is chapter 1, and the chapter name is the catalog item's text when
        // there is one.
        super(null, null, flags, page.mSpineIndex + 1, page.mCatalogItem == null ? null : page.mCatalogItem.text);
        this.page = page;
    }

    @Override
    public int getStartOffset() {
        // Overridden because the base class has no TextPage and would return 0 for both offsets.
        return page.start();
    }

    @Override
    public int getEndOffset() {
        return page.end();
    }

    public EPubPage getEPubPage() {
        return page;
    }

    @Override
    protected BookViewEventNode renderPage(HMCanvas canvas, ColorOrBitmapBackground background, BookViewAttrs viewAttrs, final PageRenderContext context) {
        final EpubBookView view = context == null ? null : context.pageDataProvider;
        // A copy of the page's paint is made before its colour is replaced by the configured text
        // colour, so the EPubPage's own paint is not changed.
        Paint paint = new Paint(page.mPaint != null ? page.mPaint : textPaint());
        paint.setColor(textPaint().getColor());
        // ascent is negated to a positive distance above the baseline, which item.bounds uses to
        // place each item's rectangle.
        float ascent = -paint.ascent();
        // Unlike text pages, the playing range is not shifted by a chapter name length here.
        Range playing = view == null ? null : view.getPlayingRange(chapterIndex);
        List<Range> hits = view == null ? null : view.getHighlightRanges(chapterIndex);
        BookViewEventNode node = EventNodes.empty();
        // The chapter name is drawn small in the top padding on every page, centred at half of
        // vPadding.
        if (chapterName != null) {
            Paint footer = ReadConfig.getFooterPaint();
            float vPadding = ReadConfig.getLayout().getVerticalPadding(IflyApplication.getApp());
            canvas.drawText(chapterName, ReadConfig.getLayout().horizontalPadding, vPadding / 2 + footer.getTextSize() / 2, footer);
        }
        for (final EPubPageItem item : page.getItems()) {
            final RectF rect = item.bounds(ascent);
            if (item.bitmap != null) {
                // A recycled bitmap is skipped when drawing, but its tap region is still added.
                if (!item.bitmap.isRecycled()) {
                    canvas.drawBitmap(item.bitmap, null, rect, null);
                }
                node.addChild(EventNodes.click(rect, new BookViewEventNode.OnClickListener() {
                    @Override
                    public void onClick(BookViewEventNode clicked) {
                        if (view != null) {
                            // The tap casts the item's element to HMImageElement, so any bitmap
                            // item must carry an image element.
                            view.onImageClick(context.renderer, item.bitmap, ((HMImageElement) item.element).src, rect);
                        }
                    }
                }));
            } else if (item.element instanceof HMPlainTextElement) {
                final HMPlainTextElement element = (HMPlainTextElement) item.element;
                // item.offset and item.length pick this piece out of its element's text;
                // item.start and item.end, passed below, are the chapter offsets the ranges are
                // checked against.
                String text = element.getText().substring(item.offset, item.offset + item.length);
                // Bands are drawn before the text so the glyphs stay readable on top of them.
                drawRange(canvas, playing, item.start(), item.end(), text, item.x, rect.top, rect.bottom, paint, PLAYING_COLOR);
                if (hits != null) {
                    for (Range hit : hits) {
                        drawRange(canvas, hit, item.start(), item.end(), text, item.x, rect.top, rect.bottom, paint, SEARCH_COLOR);
                    }
                }
                canvas.drawText(text, item.x, item.y, paint);
                if (element.link != null) {
                    node.addChild(EventNodes.click(rect, new BookViewEventNode.OnClickListener() {
                        @Override
                        public void onClick(BookViewEventNode clicked) {
                            if (view != null) {
                                view.onLinkClick(context.renderer, element.link);
                            }
                        }
                    }));
                }
            }
        }
        // Empty pages are excluded, so a page with no items never shows a bookmark.
        if (view != null && !page.isEmpty() && view.hasBookmarkInRange(chapterIndex, page.start(), page.end())) {
            drawBookmark(canvas, viewAttrs.mScreenWidth);
        }
        // page.mProgress takes the place of the page label, and lastPage is false, so EPUB pages
        // never show the listen button.
        BookViewEventNode footer = drawFooter(canvas, viewAttrs, context, page.mProgress, false);
        return node.addChild(footer);
    }
}
