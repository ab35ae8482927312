/*
 * A ChapterResult carrying a chapter's information, tagged with type 0, with a free flag that can
 * still be changed after construction.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.epub;

import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.ICatalogItem;

/**
 * Information about a chapter (free or not) that came before its text.
 */
public class ChapterInfoResult extends ChapterResult {

    public boolean free;

    public ChapterInfoResult(IBook book, ICatalogItem catalogItem, boolean free) {
        super(book, catalogItem);
        this.free = free;
    }

    @Override
    public int getType() {
        // Type 0 sets this kind of result apart from other ChapterResult subclasses.
        return 0;
    }
}
