/*
 * Treats one web page as a catalog entry whose identity is its url. Neighbouring pages are reached
 * through the previous and next urls, not through an index.
 */
package com.alnedex.hmreader.app.bean;

/**
 * A web page read as a chapter: its url, the links to the previous and next pages, and an id (the
 * MD5 of the url).
 */
public class WebChapterInfo implements ICatalogItem {

    public String id;
    public String bookId;
    public String name;
    public String url;
    public String thirdChapterId;
    public String preChapterUrl;
    public String nextChapterUrl;

    public WebChapterInfo(String bookId, String name, String url) {
        this.bookId = bookId;
        this.name = name;
        this.url = url;
    }

    /**
     * The chapter the progress points at (its url).
     */
    public static WebChapterInfo generateFromBookProgress(IBookProgress progress) {
        if (progress == null) {
            return null;
        }
        // Only the book id and the url come from the progress, and the name starts empty. A null
        // progress gives null.
        return new WebChapterInfo(progress.getBookId(), "", progress.getUrl());
    }

    public String getUrl() {
        return url;
    }

    public String getPreChapterUrl() {
        return preChapterUrl;
    }

    public void setPreChapterUrl(String preChapterUrl) {
        this.preChapterUrl = preChapterUrl;
    }

    public String getNextChapterUrl() {
        return nextChapterUrl;
    }

    public void setNextChapterUrl(String nextChapterUrl) {
        this.nextChapterUrl = nextChapterUrl;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Web pages have no index: -1.
     */
    @Override
    public String getChapterIndex() {
        return "-1";
    }

    @Override
    public int getChapterIndex(int defaultValue) {
        // Ignores the default, because a web page never has a numeric index.
        return -1;
    }

    @Override
    public int getChapterId() {
        // Derives the id from the url's hash code, so entries with the same url share an id, and a
        // null url gives 0.
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public String toString() {
        return "WebChapterInfo{name=" + name + ", url=" + url + "}";
    }
}
