/*
 * Normalises the typed search text, treating null as empty and trimming it. It decides once, at
 * construction, whether the text is a web address.
 */
package com.alnedex.hmreader.app.biz.book.search.bean;

import com.iflytek.lab.util.StringUtils;

/**
 * What was typed into the web search box: a web address or a search keyword.
 */
public class WebKeyword {

    public final String mContent;
    private final boolean mIsUrl;

    private WebKeyword(String content) {
        mContent = content == null ? "" : content.trim();
        // The check runs after trimming, so surrounding spaces never change the result.
        mIsUrl = StringUtils.isUrl(mContent);
    }

    public static WebKeyword parse(String text) {
        return new WebKeyword(text);
    }

    public static WebKeyword fromHistory(WebSearchHistoryItem item) {
        // item must be non-null. A null text in the item becomes an empty string.
        return new WebKeyword(item.getText());
    }

    public boolean isUrl() {
        return mIsUrl;
    }
}
