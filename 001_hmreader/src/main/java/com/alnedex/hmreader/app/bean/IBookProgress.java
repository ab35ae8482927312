/*
 * Shared contract for reading positions that BookProgress implements and Book keeps.
 */
package com.alnedex.hmreader.app.bean;

import java.io.Serializable;

/**
 * Where the user is in a book: chapter (1-based), character offset, read type and, for web books,
 * the page url.
 */
public interface IBookProgress extends Serializable {

    String getBookId();

    void setBookId(String bookId);

    int getLastReadChapterIndex();

    void setLastReadChapterIndex(int chapterIndex);

    int getLastReadChapterOffset();

    void setLastReadChapterOffset(int chapterOffset);

    /**
     * Holds the Book.BOOK_READ_TYPE_* values: 1 for text, 2 for speech, 3 for recorded audio.
     */
    int getReadType();

    void setReadType(int readType);

    long getLastReadTime();

    void setLastReadTime(long lastReadTime);

    String getUrl();

    void setUrl(String url);
}
