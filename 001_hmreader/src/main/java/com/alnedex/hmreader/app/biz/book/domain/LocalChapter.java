/*
 * A text chapter of a local file whose catalog entry is set from outside and may stay null.
 */
package com.alnedex.hmreader.app.biz.book.domain;

import com.alnedex.hmreader.app.bean.ICatalogItem;

/**
 * A chapter of a local TXT file.
 */
public class LocalChapter extends BaseTextChapter {

    private ICatalogItem chapterInfo;

    @Override
    public ICatalogItem getChapterInfo() {
        return chapterInfo;
    }

    public void setChapterInfo(ICatalogItem chapterInfo) {
        this.chapterInfo = chapterInfo;
    }
}
