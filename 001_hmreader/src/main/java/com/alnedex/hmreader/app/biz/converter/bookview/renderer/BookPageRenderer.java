/*
 * Base of the page painters used by the book view's page renderers: render passes the canvas and a
 * shared PageRenderContext to a subclass's renderPage, which draws and returns a BookViewEventNode
 * of tap regions. The static helpers draw centred text, state pages with an optional outlined
 * button, and highlight bands under text. Every tap goes through perform, which turns an action
 * code into one call on the context's controller, handing it the renderer that drew the page.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.iflytek.lab.bean.Range;
import com.iflytek.lab.widget.bookview.BookViewAttrs;
import com.iflytek.lab.widget.bookview.BookViewEventNode;
import com.iflytek.lab.widget.bookview.canvas.HMCanvas;
import com.iflytek.lab.widget.bookview.canvas.HMTextPaint;
import com.iflytek.lab.widget.helper.ColorOrBitmapBackground;
import com.alnedex.hmreader.app.biz.config.ReadConfig;
import com.alnedex.hmreader.app.biz.converter.bookview.PageRenderContext;
import com.alnedex.hmreader.app.biz.converter.bookview.controller.BookViewController;
import com.alnedex.hmreader.app.biz.converter.bookview.core.EventNodes;

import java.util.List;

/**
 * Draws one kind of page (text, title, state, ...) for a page renderer of the book view.
 */
public abstract class BookPageRenderer {

    /**
     * Action codes passed to perform and drawStatePage; 0, used by pages without a button, matches
     * no case and does nothing.
     */
    protected static final int ACTION_START = 1;
    protected static final int ACTION_RETRY = 2;
    protected static final int ACTION_LISTEN = 3;
    protected static final int ACTION_PROTOCOL = 4;

    public BookViewEventNode render(HMCanvas canvas, ColorOrBitmapBackground background, BookViewAttrs viewAttrs, PageRenderContext context) {
        return renderPage(canvas, background, viewAttrs, context);
    }

    protected abstract BookViewEventNode renderPage(HMCanvas canvas, ColorOrBitmapBackground background, BookViewAttrs viewAttrs, PageRenderContext context);

    protected static Paint textPaint() {
        Paint paint = ReadConfig.getTextPaint();
        // Falls back to a new default HMTextPaint when the reader config has no text paint, so
        // drawing never starts with a null paint.
        return paint != null ? paint : new HMTextPaint();
    }

    protected static void drawCentered(Canvas canvas, String text, float centerX, float y, Paint paint) {
        // With centerX 540 and a text 200 pixels wide, drawing starts at x 440.
        canvas.drawText(text, centerX - paint.measureText(text) / 2, y, paint);
    }

    /**
     * Reports a tap on a page button to the read model.
     */
    protected static void perform(PageRenderContext context, int action) {
        // A null context, or one without a pageDataProvider, turns the tap into a no-op instead of
        // a crash.
        BookViewController controller = context == null ? null : context.pageDataProvider;
        if (controller == null) {
            return;
        }
        // Each action code maps to exactly one controller callback, and always passes
        // context.renderer so the controller knows which page was tapped.
        switch (action) {
            case ACTION_START:
                controller.onRenderStart(context.renderer);
                break;
            case ACTION_RETRY:
                controller.onRenderEnd(context.renderer);
                break;
            case ACTION_LISTEN:
                controller.onRenderDone(context.renderer);
                break;
            case ACTION_PROTOCOL:
                controller.onProtocolClick(context.renderer);
                break;
            default:
                break;
        }
    }

    /**
     * A page with title lines at the top, a message in the middle and, when button is set, a
     * button below it that reports action.
     */
    protected static BookViewEventNode drawStatePage(HMCanvas canvas, BookViewAttrs attrs, final PageRenderContext context,
                                                     List<String> titleLines, String message, String button, final int action) {
        int width = attrs.mScreenWidth;
        int height = attrs.mScreenHeight;
        Paint text = textPaint();
        if (titleLines != null) {
            Paint title = ReadConfig.getTitlePaint();
            // Title lines start one fifth of the way down and step by the title font spacing; on a
            // 1920-pixel-high screen the first baseline is at 384.
            float y = height / 5f;
            for (String line : titleLines) {
                drawCentered(canvas, line, width / 2f, y, title);
                y += title.getFontSpacing();
            }
        }
        // The message baseline sits at half the height, 960 on that screen, and the button is laid
        // out relative to this y.
        float y = height / 2f;
        if (message != null) {
            drawCentered(canvas, message, width / 2f, y, text);
        }
        // The node is returned even when nothing is tappable, so callers can always add children
        // to it.
        BookViewEventNode node = EventNodes.empty();
        if (button != null) {
            // With a 40-pixel text size and a 160-pixel label the button is 280 wide and 88 high,
            // its top at y + 60 (1020 when y is 960), and on a 1080-wide screen it spans x 400 to
            // 680.
            float buttonWidth = text.measureText(button) + text.getTextSize() * 3;
            float buttonHeight = text.getTextSize() * 2.2f;
            RectF rect = new RectF((width - buttonWidth) / 2, y + text.getTextSize() * 1.5f,
                    (width + buttonWidth) / 2, y + text.getTextSize() * 1.5f + buttonHeight);
            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE);
            // The outline is at least 2 pixels wide and otherwise one twelfth of the text size,
            // and it takes the text colour.
            stroke.setStrokeWidth(Math.max(2, text.getTextSize() / 12));
            stroke.setColor(text.getColor());
            canvas.drawRoundRect(rect, buttonHeight / 2, buttonHeight / 2, stroke);
            // Subtracting half of ascent plus descent puts the label's visual middle on the
            // rectangle's centre line.
            drawCentered(canvas, button, width / 2f, rect.centerY() - (text.ascent() + text.descent()) / 2, text);
            // The tap region is exactly the drawn rectangle; context and action are final so the
            // listener can report them later.
            node.addChild(EventNodes.click(rect, new BookViewEventNode.OnClickListener() {
                @Override
                public void onClick(BookViewEventNode clicked) {
                    perform(context, action);
                }
            }));
        }
        return node;
    }

    /**
     * Marks the part of [lineStart, lineEnd) covered by range, drawn under a line of text.
     */
    protected static void drawRange(Canvas canvas, Range range, int lineStart, int lineEnd, String lineText, float left,
                                    float top, float bottom, Paint textPaint, int color) {
        if (range == null || range.isEmpty() || lineText == null) {
            return;
        }
        // range and the line bounds are offsets in the same chapter text, and lineText must begin
        // at lineStart, because the widths below are measured from its first character.
        int start = Math.max(range.start, lineStart);
        int end = Math.min(range.end, lineEnd);
        // An empty or non-overlapping range draws nothing.
        if (start >= end) {
            return;
        }
        // For a line covering 100 to 130 and a range 120 to 140, the band runs from the width of
        // the first 20 characters to the width of all 30, clipped to the line's end.
        float x0 = left + textPaint.measureText(lineText, 0, start - lineStart);
        float x1 = left + textPaint.measureText(lineText, 0, end - lineStart);
        Paint paint = new Paint();
        paint.setColor(color);
        // Callers draw this band before the text, so the glyphs stay on top of it.
        canvas.drawRect(x0, top, x1, bottom, paint);
    }
}
