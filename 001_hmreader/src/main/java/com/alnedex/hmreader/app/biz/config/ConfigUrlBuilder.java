/*
 * Builds the query strings of the tag-list and category-list pages and hands each path with its
 * query to ConfigManager.buildPageUrl for the final URL.
 */
package com.alnedex.hmreader.app.biz.config;

import android.net.Uri;

/**
 * URLs of the store's H5 list pages (tag and category lists).
 */
public class ConfigUrlBuilder {

    /** Books with a tag; sort "0" is the default order, vipBookType "1" lists VIP books only. */
    public static String getTagUrl(String tag, String sort, String vipBookType) {
        // Only the tag is URI-encoded, and a null tag becomes empty. Sort and vipBookType are
        // appended as given, so a null one would appear as "null".
        return ConfigManager.buildPageUrl("/pages/sub/tagList.html?tag=" + Uri.encode(tag == null ? "" : tag)
                + "&sort=" + sort + "&vipBookType=" + vipBookType);
    }

    public static String getCategoryUrl(String firstCategoryId, String secondCategoryId, String thirdCategoryId,
                                        String sort, String vipBookType) {
        // Category ids are appended unencoded, with null turned into an empty value by nonNull.
        return ConfigManager.buildPageUrl("/pages/sub/sortList.html?firstCategoryId=" + nonNull(firstCategoryId)
                + "&secondCategoryId=" + nonNull(secondCategoryId) + "&thirdCategoryId=" + nonNull(thirdCategoryId)
                + "&sort=" + sort + "&vipBookType=" + vipBookType);
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
