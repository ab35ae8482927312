/*
 * Turns a transcoded chapter page into a BaiduTCXResult. It runs the generic HMWebFallback reading
 * and copies the title, content, and previous, next and catalog links.
 */
package com.alnedex.hmreader.app.biz.book.search.bean;

/**
 * Reads a Baidu transcoded chapter page: its pages carry the chapter in one text block and the
 * previous/next/catalog links by their text, so the generic reading applies.
 */
public class BaiduTCXContent {

    public static BaiduTCXResult parse(String url, String html) {
        // Blank html gives back a result whose fields are all null.
        HMWebFallback page = HMWebFallback.parse(url, html);
        BaiduTCXResult result = new BaiduTCXResult();
        result.title = page.mTitle;
        result.content = page.mContent;
        result.prevUrl = page.mPrevPageUrl;
        result.nextUrl = page.mNextPageUrl;
        result.catalogUrl = page.mCatalogUrl;
        return result;
    }

    /**
     * Plain holder. Any field stays null when the page lacks that part.
     */
    public static class BaiduTCXResult {
        public String catalogUrl;
        public String title;
        public String prevUrl;
        public String nextUrl;
        public String content;
    }
}
