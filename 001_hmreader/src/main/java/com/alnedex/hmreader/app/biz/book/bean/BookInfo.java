/*
 * Mutable position holder with public fields and no checks. toString leaves out mChapter, so logs
 * show only the book, the chapter index and the page range.
 */
package com.alnedex.hmreader.app.biz.book.bean;

import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.IChapter;

/**
 * What the reader or the listener is at: the book, the chapter (1-based index, and the loaded
 * chapter when there is one) and the character range of the page on screen.
 */
public class BookInfo {

    public IBook book;
    public IChapter mChapter;
    public int chapterIndex;
    public int pageStart;
    public int pageEnd;

    @Override
    public String toString() {
        return "BookInfo{book=" + book + ", chapterIndex=" + chapterIndex + ", pageStart=" + pageStart + ", pageEnd=" + pageEnd + "}";
    }
}
