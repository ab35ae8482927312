/*
 * Base for the non-text results a chapter load can report; subclasses name their kind through
 * getType, and a listener uses matches to decide whether a result belongs to the book and chapter
 * it is currently showing.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.epub;

import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.ICatalogItem;

/**
 * Something the chapter loader learned about a chapter besides its text. Type 0: chapter info,
 * type 1: the chapter has to be bought (model.ChapterRenderer).
 */
public abstract class ChapterResult {

    public IBook book;
    public ICatalogItem catalogItem;

    protected ChapterResult(IBook book, ICatalogItem catalogItem) {
        this.book = book;
        this.catalogItem = catalogItem;
    }

    public abstract int getType();

    /**
     * Whether the result is for that book and chapter.
     */
    public boolean matches(IBook book, ICatalogItem item) {
        // The book must be the same object, not merely an equal one; a null item on either side
        // never matches, while two items whose getChapterIndex(-1) both give -1 do match.
        return this.book == book && item != null && catalogItem != null
                && item.getChapterIndex(-1) == catalogItem.getChapterIndex(-1);
    }
}
