/*
 * Holds one page made by TextStream: its lines, the title header sizes, the layout numbers and the
 * content offsets. The offsets are package-private, so only the text package sets them. A page
 * without lines keeps the previous page's end as both its start and its end.
 */
package com.alnedex.hmreader.text;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a {@link TextStream}: its lines and, on a chapter's first page, the room taken by the
 * chapter title (header).
 */
public class TextPage {

    public final List<TextLine> lines = new ArrayList<>();
    public final Header header = new Header();
    public final Layout layout = new Layout();

    // position of the page in its stream
    public int pageIndex;
    public int pageCount;

    /**
     * Set by TextStream when the page is created and again when it is finished.
     */
    int startOffset;
    int endOffset;

    public static class Header {
        // index of the first title line drawn on this page, the title area's width and height (0 when no title)
        public int startLine;
        public int width;
        public int height;
    }

    public static class Layout {
        public int contentHeight;
        public int pageHeight;
        public int lineCount;
        // 1 for a chapter's first page (title on top), 0 otherwise
        public int style;
    }

    public int getStartOffset() {
        return startOffset;
    }

    /**
     * Exclusive end offset.
     */
    public int getEndOffset() {
        return endOffset;
    }
}
