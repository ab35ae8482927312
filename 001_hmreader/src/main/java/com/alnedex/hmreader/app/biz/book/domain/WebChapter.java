/*
 * A text chapter of a web page, keeping a WebChapterInfo as its catalog entry.
 */
package com.alnedex.hmreader.app.biz.book.domain;

import com.alnedex.hmreader.app.bean.WebChapterInfo;

/**
 * A web page read as a chapter.
 */
public class WebChapter extends BaseTextChapter {

    private WebChapterInfo chapterInfo;

    /**
     * Narrows the return type to WebChapterInfo, so callers need no cast.
     */
    @Override
    public WebChapterInfo getChapterInfo() {
        return chapterInfo;
    }

    public void setChapterInfo(WebChapterInfo chapterInfo) {
        this.chapterInfo = chapterInfo;
    }
}
