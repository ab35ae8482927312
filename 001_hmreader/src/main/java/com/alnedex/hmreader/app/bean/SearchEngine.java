/*
 * Holds one search engine's settings in public fields and uses them to recognise search-result
 * URLs, pull the search keyword out of a result URL and build a search URL from a keyword.
 * Compiled regexes are cached in a static map shared by all instances. The keyword's query
 * parameter comes from key, or, if key is blank, parseKey finds it in urlPattern. mUri caches the
 * parsed urlPattern for host checks. An engine with id "1" takes its own path both when parsing
 * and when building.
 */
package com.alnedex.hmreader.app.bean;

import android.net.Uri;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.common.util.ExceptionHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Keep
public class SearchEngine {

    public static final int ICON_TYPE_RES = 1;//本地
    public static final int ICON_TYPE_REMOTE = 2;//远程

    public String id;
    public String name;
    public String icon;
    public int iconType = ICON_TYPE_REMOTE;
    public String domain;
    public int priority;
    /**
     * Name of the query parameter that carries the keyword. If blank, parseKey fills it from
     * urlPattern.
     */
    public String key;
    /**
     * status = 1，有效
     */
    public String status;
    /**
     * Template URL that holds the literal "{keyword}". buildEx substitutes into it, parseKey scans
     * its parameters and the parsers compare hosts against it.
     */
    public String urlPattern;
    /**
     * Tested with find, so a match anywhere in the URL counts.
     */
    public String[] urlRegex;

    /**
     * Parsed lazily on the first keyword parse and not refreshed if urlPattern changes afterwards.
     */
    public Uri mUri;

    private static Map<String, Pattern> sPatternMap = new ConcurrentHashMap<>();

    /**
     * Concurrent callers may both compile the same regex, and either stored result is equivalent.
     * An invalid regex throws PatternSyntaxException out of isSearchResult.
     */
    private static Pattern getPattern(String url) {
        Pattern p = sPatternMap.get(url);
        if (p == null) {
            p = Pattern.compile(url);
            sPatternMap.put(url, p);
        }
        return p;
    }

    public static boolean isSearchResult(String url, List<SearchEngine> engines) {
        boolean isSearchResult = false;
        if (!ListUtils.isEmpty(engines) && !StringUtils.isBlank(url)) {
            for (SearchEngine engine : engines) {
                String[] urlRegex = engine.urlRegex;
                if (urlRegex != null && urlRegex.length != 0) {
                    for (String tRegex : urlRegex) {
                        if (StringUtils.isBlank(tRegex)) {
                            continue;
                        }
                        Pattern p = getPattern(tRegex);
                        Matcher m = p.matcher(url);
                        if (m.find()) {
                            return true;
                        }
                    }
                }
            }
        }
        return isSearchResult;
    }

    public boolean isBaidu() {
        return "1".equals(id);
    }


    /**
     * Returns null if no key can be found, if the URL is blank or if the keyword is blank.
     * Otherwise the longest matching filter suffix is cut off: "python tutorial" with filters
     * {"al","tutorial"} matches both, keeps "tutorial" and returns "python".
     */
    public String parseKeyword(String url, String[] keywordFilters) {
        parseKey();
        if (StringUtils.isBlank(key) || StringUtils.isBlank(url)) {
            return null;
        }

        String keyword = null;
        if (isBaidu()) {//百度搜索
            keyword = parseKeywordBaidu(url);
        } else {
            keyword = parseKeywordNormal(url);
        }

        if (StringUtils.isBlank(keyword)) {
            keyword = null;
        } else {
            if (keywordFilters != null && keywordFilters.length > 0) {
                String filterKeyword = null;
                // Because filterLength starts at -1, an empty filter string also qualifies, which
                // only trims the keyword. A null filter element throws.
                int filterLength = -1;
                for (String t : keywordFilters) {
                    if (keyword.endsWith(t) && t.length() > filterLength) {
                        filterKeyword = t;
                        filterLength = t.length();
                    }
                }

                if (filterKeyword != null) {
                    keyword = keyword.substring(0, keyword.length() - filterKeyword.length()).trim();
                }
            }
        }
        return keyword;
    }

    private String parseKeywordBaidu(String url) {
        String keyword = null;
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (mUri == null) {
                mUri = Uri.parse(urlPattern);
            }
            if (TextUtils.equals(host, mUri.getHost())
                    || (TextUtils.equals(host, "www.baidu.com") && !StringUtils.isBlank(uri.getQueryParameter(key)))) {
                keyword = uri.getQueryParameter(key);
                if (StringUtils.isBlank(keyword)) {
                    keyword = uri.getQueryParameter("word");
                }

            } else if (TextUtils.equals(host, "www.baidu.com")) {
                keyword = uri.getQueryParameter("word");
            }
        } catch (Throwable e) {
            keyword = null;
        }

        return keyword;
    }

    /**
     * Only a URL whose host matches the pattern host gives a keyword. Otherwise, or on any
     * exception, the result is null.
     */
    private String parseKeywordNormal(String url) {
        String keyword = null;
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (mUri == null) {
                mUri = Uri.parse(urlPattern);
            }

            if (TextUtils.equals(host, mUri.getHost())) {
                keyword = uri.getQueryParameter(key);
            }
        } catch (Throwable e) {
        }
        return keyword;
    }

    private void parseKey() {
        if (StringUtils.isNotBlank(key) || StringUtils.isBlank(urlPattern)) {
            return;
        }
        try {
            Uri uri = Uri.parse(urlPattern);
            Set<String> keys = uri.getQueryParameterNames();
            if (keys != null) {
                for (String tKey : keys) {
                    if (TextUtils.equals(uri.getQueryParameter(tKey), "{keyword}")) {
                        key = tKey;
                        break;
                    }
                }
            }
        } catch (Throwable e) {

        }
    }

    public boolean isValid() {
        return "1".equals(status);
    }

    /**
     * Same as buildEx with no extra query parameters.
     */
    public String build(String keyword, String[] appendTextList) {
        return buildEx(keyword, appendTextList);
    }

    /**
     * A blank urlPattern returns domain with the parameters appended. Otherwise the keyword must
     * be non-null, since only UnsupportedEncodingException is caught around URLEncoder.encode. For
     * id "1", unless the keyword already ends with a suffix, the first suffix whose joined text
     * measures at most 76 by calcTextLength is added, so "java" with {"book"} becomes "java book",
     * encoded as "java+book".
     */
    public String buildEx(String keyword, String[] appendTextList, String... encodeQueryParams) {
        if (StringUtils.isBlank(urlPattern)) {
            return StringUtils.appendQueryForUrl(domain, encodeQueryParams);
        }
        try {
            if (appendTextList != null && appendTextList.length > 0) {
                if (isBaidu()) {//百度搜索
                    if (keyword != null && !endsWith(keyword, appendTextList)) {
                        for (int i = 0; i < appendTextList.length; i++) {
                            String kw = keyword + " " + appendTextList[i];
                            if (StringUtils.calcTextLength(kw) <= 38 * 2) {
                                keyword = kw;
                                break;
                            }
                        }
                    }
                }
            }
            keyword = URLEncoder.encode(keyword,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            ExceptionHandler.handle(e);
        }
        // Only the first "{keyword}" is replaced. A pattern without one falls back to domain.
        int idx = urlPattern.indexOf("{keyword}");
        if (idx < 0) {
            return StringUtils.appendQueryForUrl(domain, encodeQueryParams);
        }
        String prefixUrl = urlPattern.substring(0, idx) + keyword + urlPattern.substring(idx + "{keyword}".length());

        String url = StringUtils.appendQueryForUrl(prefixUrl, encodeQueryParams);
        return url;
    }

    /**
     * True if kw ends with any entry, and an empty entry matches every kw.
     */
    private static final boolean endsWith(String kw, String[] endStrs) {
        if (endStrs == null || endStrs.length == 0) {
            return false;
        }
        boolean endsWith = false;
        for (String ends : endStrs) {
            if (kw.endsWith(ends)) {
                endsWith = true;
                break;
            }
        }
        return endsWith;
    }
}
