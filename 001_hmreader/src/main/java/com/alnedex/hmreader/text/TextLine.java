/*
 * A plain holder for one laid-out line: its text, its character range in the chapter content and
 * its position on the page.
 */
package com.alnedex.hmreader.text;

/**
 * One laid-out line of chapter text. Offsets count characters of the chapter content (without the
 * title); startOffset is the offset of the line's first character, endOffset is exclusive.
 */
public class TextLine {

    public int startOffset;
    public int endOffset;
    public String text;
    /**
     * Page coordinates of the line's left edge, top and baseline.
     */
    public float left;
    public float top;
    public float baseline;

    public TextLine() {
    }

    /**
     * The position fields stay 0 until the layout code sets them.
     */
    public TextLine(int start, int end, String text) {
        this.startOffset = start;
        this.endOffset = end;
        this.text = text;
    }
}
