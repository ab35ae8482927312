/*
 * Serializable record of the page path and search keyword a book was opened from, read by
 * BaseStatApi.putSrcInfo.
 */
package com.alnedex.hmreader.app.bean;

import java.io.Serializable;

/**
 * Where the user came from when opening a book (page, search keyword), for statistics.
 */
public class BookSrcInfo implements Serializable {

    /**
     * Holds a page path as built by HMThemeBaseActivity.getPagePath when the opener filled it in.
     */
    public String pagePath;
    public String bookId;
    public String bookName;
    public String srcType;
    public String srcKeyword;

    @Override
    public String toString() {
        return "BookSrcInfo{pagePath=" + pagePath + ", bookId=" + bookId + ", bookName=" + bookName
                + ", srcType=" + srcType + ", srcKeyword=" + srcKeyword + "}";
    }
}
