/*
 * Receives the outcome of each ChapterLoader.load call: readable text through onChapterLoaded, a
 * chapter still to be bought through onChapterResult, or an error through onChapterLoadFailed.
 * Exactly one is called for each accepted load, and none after the loader is released.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.epub;

import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.ICatalogItem;
import com.alnedex.hmreader.app.biz.book.domain.BaseTextChapter;

/**
 * Answers of a ChapterLoader, on the main thread; attachment is what was passed to load().
 */
public interface ChapterLoadListener {

    void onChapterLoaded(IBook book, ICatalogItem catalogItem, BaseTextChapter chapter, Object attachment);

    void onChapterResult(IBook book, ICatalogItem catalogItem, ChapterResult result, Object attachment);

    void onChapterLoadFailed(IBook book, ICatalogItem catalogItem, IflyException e, Object attachment);
}
