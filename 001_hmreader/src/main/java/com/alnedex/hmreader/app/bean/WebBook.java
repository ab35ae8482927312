/*
 * Models a book read off a web site as an IBook of type 5. It is always free, playable and not
 * shareable. Progress is created lazily and points at the page the book was recognised on, so
 * reading opens that page until another progress is set.
 */
package com.alnedex.hmreader.app.bean;

/**
 * A book read from a web site through the site's extraction rules (type 5). Its progress url is
 * the page being read.
 */
public class WebBook implements IBook {

    public String bookId;
    public String name;
    public String cover;
    /** The page the book was recognised on. */
    public String parseUrl;
    public String catalogUrl;
    public String siteId;
    public String thirdBookId;
    /** "true" when the site's pages are built by script (dynamic plate). */
    public String isDynamicPlate;
    public BookProgress progress;

    public WebBook() {
    }

    public WebBook(String bookId, String name) {
        this.bookId = bookId;
        this.name = name;
    }

    public String getCatalogUrl() {
        return catalogUrl;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public boolean isDynamicPlate() {
        // Accepts "true" in any letter case, or "1". A null or any other value means the site's
        // pages are not built by script.
        return "true".equalsIgnoreCase(isDynamicPlate) || "1".equals(isDynamicPlate);
    }

    @Override
    public String getBookId() {
        return bookId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAuthor() {
        return "";
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public IBookProgress getProgress() {
        if (progress == null) {
            // Starting progress uses -1 where a local book uses 1, and it takes parseUrl as the
            // page to open.
            progress = new BookProgress(bookId, -1, 0, 4, 0);
            progress.url = parseUrl;
        }
        return progress;
    }

    @Override
    public void setProgress(IBookProgress progress) {
        // Rebuilds the progress keyed by this book's id, whatever book id the given progress
        // carried.
        this.progress = BookProgress.from(bookId, progress);
    }

    @Override
    public boolean isValid() {
        // Any non-empty id is valid; unlike a local book, nothing is checked on disk.
        return bookId != null && bookId.length() > 0;
    }

    @Override
    public boolean isFree() {
        return true;
    }

    @Override
    public boolean isChargeByBook() {
        return false;
    }

    @Override
    public boolean isOffTheShelf() {
        return false;
    }

    @Override
    public boolean canPlay() {
        return true;
    }

    @Override
    public boolean sharable() {
        return false;
    }

    @Override
    public long getDefaultBackAudioId() {
        return -1;
    }

    @Override
    public String toString() {
        return "WebBook{bookId=" + bookId + ", name=" + name + ", url=" + parseUrl + "}";
    }
}
