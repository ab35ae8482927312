/*
 * Pairs one TextLine with the index of the chapter it came from; both fields are final and set
 * once in the constructor.
 */
package com.alnedex.hmreader.app.biz.book.reading.bean;

import com.alnedex.hmreader.text.TextLine;

/**
 * 听书字幕的一行，以及它所属的章节。
 */
public class HMTextStreamLineWrapper {
    public final TextLine mLine;
    public final int mChapterIndex;

    public HMTextStreamLineWrapper(TextLine line, int chapterIndex) {
        this.mLine = line;
        this.mChapterIndex = chapterIndex;
    }
}
