/*
 * Sends search analytics through BaseStatApi.onEvent, one event per search action. The args helper
 * builds the shared map: i_keyword is always put, while d_path and d_search_type are put only when
 * non-null. The tab-show events therefore carry just the keyword. The search and result-click
 * events add their own keys on top of that map.
 */
package com.alnedex.hmreader.app.biz.book.readstat;

import com.alnedex.hmreader.app.base.stat.BaseStatApi;

import java.util.HashMap;

/**
 * 书城搜索的统计。searchType 为搜索页的类型，target 为结果页："1" 书籍，"2" 网页。
 */
public class BookSearchLogger extends BaseStatApi {

    public static void logSearchPageEnter(String pagePath) {
        // Entering the page sends only d_path, without the i_keyword key that the other events
        // carry.
        HashMap<String, String> args = new HashMap<>();
        args.put("d_path", pagePath);
        onEvent("search_enter", args);
    }

    public static void logSearch(String pagePath, String keyword, String searchType, String target) {
        HashMap<String, String> args = args(pagePath, keyword, searchType);
        // target tells the result page, "1" for books and "2" for web, as the class comment
        // states.
        args.put("d_target", target);
        onEvent("search", args);
    }

    public static void logHotKeyClick(String pagePath, String keyword, String searchType) {
        onEvent("search_hot_key", args(pagePath, keyword, searchType));
    }

    public static void logHistoryClick(String pagePath, String keyword, String searchType) {
        onEvent("search_history", args(pagePath, keyword, searchType));
    }

    public static void logBookTabShow(String keyword) {
        onEvent("search_book_tab", args(null, keyword, null));
    }

    public static void logWebTabShow(String keyword) {
        onEvent("search_web_tab", args(null, keyword, null));
    }

    public static void logBookClick(String pagePath, String keyword, int position, String bookId) {
        HashMap<String, String> args = args(pagePath, keyword, null);
        // The position is sent as text, so position 0 becomes "0".
        args.put("i_position", String.valueOf(position));
        args.put("d_bookid", bookId);
        onEvent("search_book_click", args);
    }

    private static HashMap<String, String> args(String pagePath, String keyword, String searchType) {
        HashMap<String, String> args = new HashMap<>();
        if (pagePath != null) {
            args.put("d_path", pagePath);
        }
        // The keyword is put even when null, so the key is always present in the map.
        args.put("i_keyword", keyword);
        if (searchType != null) {
            args.put("d_search_type", searchType);
        }
        return args;
    }
}
