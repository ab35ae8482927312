/*
 * Carries a chapter that must be bought before it can be read, as a ChapterResult of type 1, so a
 * listener can show the pay page and start the buy flow for it.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.model;

import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.book.domain.TextChapter;
import com.alnedex.hmreader.app.biz.converter.bookview.epub.ChapterResult;

/**
 * A chapter that came back as "to be bought": the reader shows its pay page and the buy page is
 * started for it.
 */
public class ChapterRenderer extends ChapterResult {

    public TextChapter chapter;

    public ChapterRenderer(IBook book, TextChapter chapter) {
        // chapter must not be null, because its catalog item is read here for the base class.
        super(book, chapter.getChapterInfo());
        this.chapter = chapter;
    }

    public TextChapter getChapter() {
        return chapter;
    }

    @Override
    public int getType() {
        return 1;
    }
}
