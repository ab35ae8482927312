package com.alnedex.hmreader.app.biz.converter.bookview.renderer.page;

import android.graphics.Paint;

import com.alnedex.hmreader.app.biz.config.ReadConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the book's title (copyright) page.
 */
public class TitlePageFactory {

    /**
     * Inset of the page frame from the screen edges.
     */
    public static final int margin = CopyrightPageRenderer.MARGIN;

    /**
     * The book name is wrapped to the page width inside the frame; the author is the subtitle, the
     * copyright text the footer, and the frame's top moves down by the notch height.
     */
    public static CopyrightPageRenderer createCopyrightPage(String name, String author, String copyright, int pageWidth, int pageHeight, int notchHeight) {
        List<String> lines = new ArrayList<>();
        if (name != null) {
            Paint paint = ReadConfig.getTextPaint();
            // The usable line width is the page width minus the frame margin and the text padding
            // on both sides, and never less than 1. For example, a 1080-pixel page with margin 40
            // and padding 20 leaves 960.
            float width = Math.max(1, pageWidth - 2 * margin - 2 * CopyrightPageRenderer.TEXT_PADDING);
            int pos = 0;
            while (pos < name.length()) {
                // breakText counts the characters from pos that fit in the width. The count is
                // clamped to at least 1, so a glyph wider than the line still moves the loop on,
                // and to at most the characters left.
                int count = Math.max(1, Math.min(name.length() - pos, paint.breakText(name, pos, name.length(), true, width, null)));
                lines.add(name.substring(pos, pos + count));
                pos += count;
            }
        }
        return new CopyrightPageRenderer(lines, author, copyright, notchHeight);
    }
}
