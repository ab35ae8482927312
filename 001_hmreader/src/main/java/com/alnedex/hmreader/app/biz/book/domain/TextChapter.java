/*
 * A store text chapter that takes its id from its catalog entry and flags chapters still to be
 * paid for.
 */
package com.alnedex.hmreader.app.biz.book.domain;

import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.IChapter;
import com.alnedex.hmreader.app.bean.ICatalogItem;

/**
 * A chapter of a store text book. A chapter the user has to buy first comes without content and
 * with needPay set.
 */
public class TextChapter extends BaseTextChapter {

    public int chapterId;
    public boolean needPay;
    private ICatalogItem chapterInfo;

    @Override
    public ICatalogItem getChapterInfo() {
        return chapterInfo;
    }

    public void setChapterInfo(ICatalogItem chapterInfo) {
        this.chapterInfo = chapterInfo;
        // A null entry leaves the previous chapterId in place.
        if (chapterInfo != null) {
            this.chapterId = chapterInfo.getChapterId();
        }
    }

    /**
     * The 1-based index as a string.
     */
    public String getChapterIndex() {
        return chapterInfo == null ? null : chapterInfo.getChapterIndex();
    }

    /**
     * Whether the chapter is a store chapter still to be bought (shown as a pay page).
     */
    public static boolean isPayChapter(IBook book, IChapter chapter) {
        // False for every other chapter type and for null, since instanceof rejects them.
        return chapter instanceof TextChapter && ((TextChapter) chapter).needPay;
    }

    public static boolean isValidChapterIndex(int chapterIndex) {
        // Indices are 1-based: 1 and above pass, while 0 and negatives fail.
        return chapterIndex >= 1;
    }
}
