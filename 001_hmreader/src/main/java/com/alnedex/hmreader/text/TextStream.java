/*
 * Lays a chapter out into pages. The constructor walks the content one paragraph at a time, breaks
 * each paragraph into lines that fit the text width, and starts a new page when the next line
 * would pass the bottom padding; the first page keeps room for the title. Each page takes its
 * offsets from its first and last lines when it is finished, and page numbers are filled in once
 * all pages exist. offsetToPageIndex then maps a content offset back to its page.
 */
package com.alnedex.hmreader.text;

import android.graphics.Paint;

import com.iflytek.lab.IflyApplication;
import com.iflytek.lab.widget.bookview.canvas.HMTextPaint;
import com.alnedex.hmreader.app.biz.config.ReadConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A chapter's content cut into pages for one page size, with the paints and spacing of ReadConfig.
 * The title lines take the top of the first page; the content offsets do not count them.
 */
public class TextStream {

    public final List<TextPage> pages = new ArrayList<>();

    /**
     * Cuts content into pages of pageWidth x pageHeight pixels (the whole page; the paddings of
     * ReadConfig.getLayout() are taken off).
     */
    public static TextStream build(String content, List<String> titleLines, int pageWidth, int pageHeight) {
        ReadConfig.Layout layout = ReadConfig.getLayout();
        ReadConfig.LayoutConfig config = ReadConfig.getLayoutConfig();
        // With no layout or config, the paddings are 0, line spacing is 1 and paragraph spacing is
        // 0.
        float hPadding = layout == null ? 0 : layout.horizontalPadding;
        float vPadding = layout == null ? 0 : layout.getVerticalPadding(IflyApplication.getApp());
        float lineSpacing = config == null ? 1 : config.lineSpacing();
        float paragraphSpacing = config == null ? 0 : config.paragraphSpacing;
        return new TextStream(content, textPaint(), titlePaint(), titleLines, pageWidth, pageHeight,
                hPadding, vPadding, lineSpacing, paragraphSpacing);
    }

    /**
     * Wraps a chapter name into the title lines that fit the page width.
     */
    public static List<String> breakTitle(String name, int pageWidth) {
        List<String> lines = new ArrayList<>();
        if (name == null || name.length() == 0) {
            return lines;
        }
        ReadConfig.Layout layout = ReadConfig.getLayout();
        // The title uses the same horizontal padding on both sides as the content.
        float width = pageWidth - 2 * (layout == null ? 0 : layout.horizontalPadding);
        Paint paint = titlePaint();
        int pos = 0;
        while (pos < name.length()) {
            // never more than the range holds (a host's paint may answer past it)
            int count = Math.max(1, Math.min(name.length() - pos, paint.breakText(name, pos, name.length(), true, width, null)));
            // Because count is at least 1, a width narrower than one glyph still advances pos and
            // the loop ends, with that glyph on a line of its own.
            lines.add(name.substring(pos, pos + count));
            pos += count;
        }
        return lines;
    }

    public TextStream(String content, Paint paint, Paint titlePaint, List<String> titleLines, int pageWidth, int pageHeight,
                      float hPadding, float vPadding, float lineSpacing, float paragraphSpacing) {
        String text = content == null ? "" : content;
        // At least 1 pixel, so breakText always has a positive width to measure against.
        float textWidth = Math.max(1, pageWidth - 2 * hPadding);
        float top = vPadding;
        float bottom = pageHeight - vPadding;
        // Line height is the larger of font spacing and text size, times the spacing factor: font
        // spacing 56 at size 48 with factor 1.5 gives 84 px, and a factor of 0 or less counts as
        // 1.
        float lineHeight = Math.max(paint.getFontSpacing(), paint.getTextSize()) * (lineSpacing > 0 ? lineSpacing : 1);
        // ascent is negative in font metrics, so negating it gives the distance from a line's top
        // to its baseline.
        float ascent = -paint.getFontMetrics().ascent;
        int titleHeight = 0;
        if (titleLines != null && !titleLines.isEmpty()) {
            // The title takes one font spacing per line plus one more as a gap, so two title lines
            // at spacing 60 reserve 180 px.
            titleHeight = (int) ((titleLines.size() + 1) * titlePaint.getFontSpacing());
        }

        TextPage page = newPage(pageWidth, pageHeight, titleHeight);
        float y = top + titleHeight;
        int paraStart = 0;
        // The <= makes the text after the last newline one more paragraph, even when it is empty;
        // empty content still runs once and leaves the first page without lines.
        while (paraStart <= text.length()) {
            int paraEnd = text.indexOf('\n', paraStart);
            if (paraEnd < 0) {
                paraEnd = text.length();
            }
            int pos = paraStart;
            while (pos < paraEnd) {
                int count = Math.max(1, Math.min(paraEnd - pos, paint.breakText(text, pos, paraEnd, true, textWidth, null)));
                // A page breaks only when the line would cross the bottom and the page already has
                // a line, so every page takes at least one line even when the line is taller than
                // the space.
                if (y + lineHeight > bottom && !page.lines.isEmpty()) {
                    // y - top is the height used, and on the first page it includes the title
                    // area.
                    finishPage(page, y - top);
                    page = newPage(pageWidth, pageHeight, 0);
                    y = top;
                }
                TextLine line = new TextLine(pos, pos + count, text.substring(pos, pos + count));
                line.left = hPadding;
                line.top = y;
                line.baseline = y + ascent;
                page.lines.add(line);
                y += lineHeight;
                pos += count;
            }
            // Empty paragraphs, such as a blank line between two newlines, add no paragraph
            // spacing.
            if (paraEnd > paraStart) {
                y += paragraphSpacing;
            }
            paraStart = paraEnd + 1;
        }
        // Finishes the last page; for empty content this is the first page, with no lines, offsets
        // 0 and its style set by the title.
        finishPage(page, y - top);
        // Indices and counts can be set only once the number of pages is known.
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).pageIndex = i;
            pages.get(i).pageCount = pages.size();
        }
    }

    private TextPage newPage(int pageWidth, int pageHeight, int titleHeight) {
        TextPage page = new TextPage();
        page.header.width = pageWidth;
        page.header.height = titleHeight;
        page.layout.pageHeight = pageHeight;
        page.layout.style = titleHeight > 0 ? 1 : 0;
        // The previous page has already been finished, so its endOffset is final, and the new page
        // starts there; a page that never gets lines therefore still has offsets that follow on.
        if (!pages.isEmpty()) {
            page.startOffset = pages.get(pages.size() - 1).endOffset;
            page.endOffset = page.startOffset;
        }
        pages.add(page);
        return page;
    }

    private static void finishPage(TextPage page, float usedHeight) {
        // Offsets come from the lines, and a page without lines keeps the ones set in newPage.
        if (!page.lines.isEmpty()) {
            page.startOffset = page.lines.get(0).startOffset;
            page.endOffset = page.lines.get(page.lines.size() - 1).endOffset;
        }
        page.layout.lineCount = page.lines.size();
        page.layout.contentHeight = (int) usedHeight;
    }

    /**
     * Index of the page holding the offset; offsets before the first page give 0, offsets past the
     * text give the last page, and -1 only when there are no pages.
     */
    public int offsetToPageIndex(int offset) {
        // Searching down from the last page, the first page that starts at or before the offset
        // holds it. With pages starting at 0, 120 and 250, offset 130 gives 1 and offset 900 gives
        // 2.
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (offset >= pages.get(i).getStartOffset()) {
                return i;
            }
        }
        return pages.isEmpty() ? -1 : 0;
    }

    private static Paint textPaint() {
        Paint paint = ReadConfig.getTextPaint();
        if (paint == null) {
            // Without a configured paint, a default text paint of size 48 px is used.
            paint = new HMTextPaint();
            paint.setTextSize(48);
        }
        return paint;
    }

    private static Paint titlePaint() {
        Paint paint = ReadConfig.getTitlePaint();
        // With no title paint, the title is measured with the text paint.
        return paint == null ? textPaint() : paint;
    }
}
