/*
 * Immutable pair of the site rule list in use and a flag that says whether it is the bundled set.
 * The list reference is stored as given.
 */
package com.alnedex.hmreader.app.biz.book.search.bean;

import com.alnedex.hmreader.app.biz.book.bean.model.WebsiteMatcher;

import java.util.List;

/**
 * The site rules in use, and whether they are the ones bundled in the app.
 */
public class WebMatcherWrapper {

    public final List<WebsiteMatcher> mWebsiteMatchers;
    public final boolean isLocal;

    public WebMatcherWrapper(List<WebsiteMatcher> matchers, boolean isLocal) {
        this.mWebsiteMatchers = matchers;
        this.isLocal = isLocal;
    }
}
