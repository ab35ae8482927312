/*
 * Picks the PlayQueue type for a book. EPUB spines go through TtsPlaybackSource. A chapter gets a
 * WebPlayQueue only when both the book and the chapter are web types; otherwise it gets a plain
 * PlayQueue.
 */
package com.alnedex.hmreader.app.biz.book.reading.service;

import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.ICatalog;
import com.alnedex.hmreader.app.bean.IChapter;
import com.alnedex.hmreader.app.bean.WebBook;
import com.alnedex.hmreader.app.biz.book.domain.WebChapter;

/**
 * 为播放器构造播放队列。
 */
public class ChapterHelper {

    /** EPUB: the queue of one spine (0-based). */
    public static PlayQueue createPlayQueue(IBook book, int spineIndex) {
        return TtsPlaybackSource.create(book, spineIndex);
    }

    /** Text and web books: the queue of one loaded chapter; the catalog may be null. */
    public static PlayQueue createPlayQueue(IBook book, ICatalog catalog, IChapter chapter) {
        if (book instanceof WebBook && chapter instanceof WebChapter) {
            return new WebPlayQueue((WebBook) book, (WebChapter) chapter);
        }
        return new PlayQueue(book, catalog, chapter);
    }
}
