/*
 * Wraps one saved history string, the same text that HistoryPresenter stores and deletes entries
 * by.
 */
package com.alnedex.hmreader.app.biz.book.search.bean;

import com.iflytek.lab.util.StringUtils;

/**
 * One entry of the search history: a keyword or a web address.
 */
public class WebSearchHistoryItem {

    /** the saved text, also the key the entry is deleted by */
    public final String mSearchHistory;

    public WebSearchHistoryItem(String searchHistory) {
        this.mSearchHistory = searchHistory;
    }

    public boolean isLink() {
        // Runs the url check again on every call instead of storing the result.
        return StringUtils.isUrl(mSearchHistory);
    }

    public String getText() {
        return mSearchHistory;
    }
}
