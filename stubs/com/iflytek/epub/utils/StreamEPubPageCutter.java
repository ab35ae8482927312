// Stands in for the maker's EPUB reader library (com.iflytek.epub), written from the app's calls.
package com.iflytek.epub.utils;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import com.iflytek.epub.bean.EPubPage;
import com.iflytek.epub.bean.EPubPageItem;
import com.iflytek.epub.model.StreamEPubBook;
import com.iflytek.epub.reader.xhtml.model.HMImageDecoder;
import com.iflytek.epub.reader.xhtml.model.HMImageElement;
import com.iflytek.epub.reader.xhtml.model.HMParagraph;
import com.iflytek.epub.reader.xhtml.model.HMParagraphElement;
import com.iflytek.epub.reader.xhtml.model.HMPlainTextElement;
import com.iflytek.lab.widget.bookview.canvas.HMTextPaint;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays a spine item's paragraphs out into pages of the given size with the given paint.
 */
public class StreamEPubPageCutter {

    public static class PaintInfo {
        public final HMTextPaint paint;
        public final int fontSize;
        public final DisplayMetrics metrics;

        public PaintInfo(HMTextPaint paint, int fontSize, DisplayMetrics metrics) {
            this.paint = paint;
            this.fontSize = fontSize;
            this.metrics = metrics;
        }
    }

    /**
     * width/height: the page; hOffset: room kept free at the top (a notch); paraSpace in pixels,
     * lineSpace a multiple of the font height.
     */
    public static class PageParams {
        public final int width;
        public final int height;
        public final int hOffset;
        public final float paraSpace;
        public final float lineSpace;

        public PageParams(int width, int height, int hOffset, float paraSpace, float lineSpace) {
            this.width = width;
            this.height = height;
            this.hOffset = hOffset;
            this.paraSpace = paraSpace;
            this.lineSpace = lineSpace;
        }
    }

    private static class Line {
        final List<EPubPageItem> items = new ArrayList<>();
        float imageHeight = -1;
        boolean paragraphEnd;
    }

    private final StreamEPubBook reader;
    private final PaintInfo paintInfo;
    private final PageParams params;
    private final HMImageDecoder decoder;

    public StreamEPubPageCutter(StreamEPubBook reader, PaintInfo paintInfo, PageParams params, HMImageDecoder decoder) {
        this.reader = reader;
        this.paintInfo = paintInfo;
        this.params = params;
        this.decoder = decoder;
    }

    public List<EPubPage> cut(int spineIndex, List<HMParagraph> paragraphs) {
        HMTextPaint paint = paintInfo.paint == null ? new HMTextPaint() : new HMTextPaint(paintInfo.paint);
        if (paintInfo.fontSize > 0) {
            paint.setTextSize(paintInfo.fontSize);
        }
        float density = paintInfo.metrics == null ? 1 : paintInfo.metrics.density;
        float margin = 16 * density;
        float top = 30 * density + params.hOffset;
        float bottom = params.height - 30 * density;
        float width = Math.max(1, params.width - 2 * margin);
        float fontHeight = Math.max(paint.getFontSpacing(), paint.getTextSize());
        float lineHeight = fontHeight * (params.lineSpace > 0 ? params.lineSpace : 1);
        float ascent = -paint.ascent();

        List<Line> lines = new ArrayList<>();
        for (HMParagraph paragraph : paragraphs) {
            Line line = new Line();
            float x = 0;
            for (HMParagraphElement element : paragraph.elements) {
                if (element instanceof HMPlainTextElement) {
                    String text = ((HMPlainTextElement) element).getText();
                    int pos = 0;
                    while (pos < text.length()) {
                        int count = paint.breakText(text, pos, text.length(), true, width - x, null);
                        if (count <= 0 && x > 0) {
                            lines.add(line);
                            line = new Line();
                            x = 0;
                            continue;
                        }
                        count = Math.max(1, count);
                        EPubPageItem item = new EPubPageItem();
                        item.element = element;
                        item.offset = pos;
                        item.length = count;
                        item.x = x;
                        item.width = paint.measureText(text, pos, pos + count);
                        item.height = fontHeight;
                        line.items.add(item);
                        x += item.width;
                        pos += count;
                        if (pos < text.length()) {
                            lines.add(line);
                            line = new Line();
                            x = 0;
                        }
                    }
                } else if (element instanceof HMImageElement) {
                    if (!line.items.isEmpty()) {
                        lines.add(line);
                        line = new Line();
                        x = 0;
                    }
                    Line imageLine = imageLine(element, width, bottom - top);
                    if (imageLine != null) {
                        lines.add(imageLine);
                    }
                }
            }
            if (!line.items.isEmpty()) {
                lines.add(line);
            }
            if (!lines.isEmpty()) {
                lines.get(lines.size() - 1).paragraphEnd = true;
            }
        }

        List<EPubPage> pages = new ArrayList<>();
        EPubPage page = newPage(pages, spineIndex, paint);
        float y = top;
        for (Line line : lines) {
            float height = line.imageHeight >= 0 ? line.imageHeight : lineHeight;
            if (y + height > bottom && !page.isEmpty()) {
                page = newPage(pages, spineIndex, paint);
                y = top;
            }
            for (EPubPageItem item : line.items) {
                item.x += margin;
                item.y = line.imageHeight >= 0 ? y : y + ascent;
                page.getItems().add(item);
            }
            y += height + (line.paragraphEnd ? params.paraSpace : 0);
        }
        return pages;
    }

    private Line imageLine(HMParagraphElement element, float maxWidth, float maxHeight) {
        Bitmap bitmap = decoder == null ? null : decoder.decode(reader, ((HMImageElement) element).src, (int) maxWidth, (int) maxHeight);
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return null;
        }
        float scale = Math.min(1f, Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight()));
        EPubPageItem item = new EPubPageItem();
        item.element = element;
        item.bitmap = bitmap;
        item.width = bitmap.getWidth() * scale;
        item.height = bitmap.getHeight() * scale;
        item.x = (maxWidth - item.width) / 2;
        Line line = new Line();
        line.items.add(item);
        line.imageHeight = item.height;
        return line;
    }

    private static EPubPage newPage(List<EPubPage> pages, int spineIndex, Paint paint) {
        EPubPage page = new EPubPage();
        page.mSpineIndex = spineIndex;
        page.mPageIndex = pages.size();
        page.mPaint = paint;
        pages.add(page);
        return page;
    }
}
