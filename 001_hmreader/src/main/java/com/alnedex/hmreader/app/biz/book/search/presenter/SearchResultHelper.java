/*
 * Two static helpers for the web search screen. dispatchPageState maps a parsed page, the
 * navigation flag and the search engine list onto the two flags of onParseResult. resolveKeyword
 * asks each search engine in turn to pull a keyword out of a URL.
 */
package com.alnedex.hmreader.app.biz.book.search.presenter;

import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.bean.SearchEngine;
import com.alnedex.hmreader.app.biz.book.search.bean.HMWebPage;
import com.alnedex.hmreader.app.biz.config.ConfigManager;
import com.alnedex.hmreader.app.biz.config.domain.ConfigInfo;
import com.alnedex.hmreader.common.util.ExceptionHandler;

import java.util.List;

public class SearchResultHelper {

    public static void dispatchPageState(boolean fromNavigation, HMWebPage currentPage, List<SearchEngine> searchEngines, WebSearchResultClient.WebSearchResultCallback viewCallback) {
        // A null page, which applyPage passes after a failed parse, reports both flags false.
        if (currentPage == null) {
            viewCallback.onParseResult(false, false);
        } else {
            // Without a site matcher, the decision rests on the length of the page's fallback
            // content and on whether the URL is a search engine's result page.
            if (currentPage.mBookSiteMatcher == null) {
                String content = currentPage.getFallbackContent();
                boolean canAdd = !fromNavigation;
                // Content of 200 characters or more counts as a page other than a search page.
                boolean isNotSearchPage = StringUtils.length(content) >= 200;
                // Example: fromNavigation true with 250 characters of content gives (false, true).
                // If that URL is a known search result page, it gives (false, false) instead.
                if ((canAdd || isNotSearchPage) && ListUtils.isNotEmpty(searchEngines) && SearchEngine.isSearchResult(currentPage.mUrl, searchEngines)) {
                    canAdd = false;
                    isNotSearchPage = false;
                }
                viewCallback.onParseResult(canAdd, isNotSearchPage);
            } else if (currentPage.mPlatePattern == null || currentPage.mPlatePattern.mWebPlate == null
                    || currentPage.mPlatePattern.mWebPlate.isInvalidPage()) {
                // When the plate is missing or invalid, the first flag is simply the inverse of
                // fromNavigation and the second is false.
                viewCallback.onParseResult(fromNavigation ? false : true, false);
            } else {
                if (currentPage.mPlatePattern.isBookDetail()) {
                    viewCallback.onParseResult(fromNavigation ? false : true, false);
                } else if (currentPage.mPlatePattern.isBookContent()) {
                    // Book content pages are the only matched pages that report the second flag as
                    // true.
                    viewCallback.onParseResult(fromNavigation ? false : true, true);
                } else {
                    viewCallback.onParseResult(fromNavigation ? false : true, false);
                }
            }
        }
    }

    /***
     * 通过搜索引擎解析关键字，取第一个非空结果
     */
    public static String resolveKeyword(String url, List<SearchEngine> searchEngines) {
        // The first engine whose parseKeyword returns non-blank text wins. If none does, or
        // anything throws, the URL itself comes back unchanged.
        try {
            if (ListUtils.isNotEmpty(searchEngines)) {
                for (SearchEngine searchEngine : searchEngines) {
                    ConfigInfo configInfo = ConfigManager.getConfigInfo();
                    // Config keywords come from the current ConfigInfo on each pass, and null is
                    // passed when no config is loaded.
                    String modifyKeyword = searchEngine.parseKeyword(url, configInfo != null ? ConfigInfo.ConfigExtra.getKeywords(configInfo.mConfigExtra) : null);
                    if (StringUtils.isNotBlank(modifyKeyword)) {
                        url = modifyKeyword;
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            ExceptionHandler.handle(e);
        }
        return url;
    }
}
