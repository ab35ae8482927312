/*
 * Plain serializable reading position for a book: a 1-based chapter, a character offset, a read
 * type, the last read time and, for web books, a url. from turns any IBookProgress into this
 * class. It returns the same instance when it already is one, and otherwise copies every field
 * into a new object.
 */
package com.alnedex.hmreader.app.bean;

/**
 * Reading progress of one book.
 */
public class BookProgress implements IBookProgress {

    public String bookId;
    /**
     * Defaults to chapter 1 and to read type 1 (text) when built with the empty constructor, which
     * a Gson-style parser uses.
     */
    public int chapterIndex = 1;
    public int chapterOffset;
    public int readType = Book.BOOK_READ_TYPE_READ;
    public long lastReadTime;
    public String url;

    public BookProgress() {
    }

    public BookProgress(String bookId, int chapterIndex, int chapterOffset, int readType, long lastReadTime) {
        this.bookId = bookId;
        this.chapterIndex = chapterIndex;
        this.chapterOffset = chapterOffset;
        this.readType = readType;
        this.lastReadTime = lastReadTime;
    }

    @Override
    public String getBookId() {
        return bookId;
    }

    @Override
    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    @Override
    public int getLastReadChapterIndex() {
        return chapterIndex;
    }

    @Override
    public void setLastReadChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    @Override
    public int getLastReadChapterOffset() {
        return chapterOffset;
    }

    @Override
    public void setLastReadChapterOffset(int chapterOffset) {
        this.chapterOffset = chapterOffset;
    }

    @Override
    public int getReadType() {
        return readType;
    }

    @Override
    public void setReadType(int readType) {
        this.readType = readType;
    }

    @Override
    public long getLastReadTime() {
        return lastReadTime;
    }

    @Override
    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * A copy of any progress as a BookProgress.
     */
    public static BookProgress from(String bookId, IBookProgress p) {
        if (p instanceof BookProgress) {
            // Not a copy: the caller shares this instance with whoever passed it in.
            return (BookProgress) p;
        }
        // The bookId always comes from the argument, never from p, so the new object belongs to
        // the caller's book.
        BookProgress progress = new BookProgress(bookId, 1, 0, Book.BOOK_READ_TYPE_READ, 0);
        // With a null p the result is the default start: chapter 1, offset 0, text read type, time
        // 0.
        if (p != null) {
            progress.chapterIndex = p.getLastReadChapterIndex();
            progress.chapterOffset = p.getLastReadChapterOffset();
            progress.readType = p.getReadType();
            progress.lastReadTime = p.getLastReadTime();
            progress.url = p.getUrl();
        }
        return progress;
    }

    @Override
    public String toString() {
        return "BookProgress{bookId=" + bookId + ", chapter=" + chapterIndex + ", offset=" + chapterOffset
                + ", readType=" + readType + ", url=" + url + "}";
    }
}
