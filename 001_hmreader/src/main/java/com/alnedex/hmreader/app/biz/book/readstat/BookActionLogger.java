/*
 * Sends analytics events for the book detail page through BaseStatApi.onEvent. Every event carries
 * the page path as d_path, and the book fields when a book is given. The load and share events
 * also carry source info built from the page's log Bundle. The args helper builds the common map,
 * and each caller adds its event-specific keys before sending.
 */
package com.alnedex.hmreader.app.biz.book.readstat;

import android.os.Bundle;

import com.alnedex.hmreader.app.base.stat.BaseStatApi;
import com.alnedex.hmreader.app.bean.IBook;

import java.util.HashMap;

/**
 * 书籍详情页的操作统计。
 */
public class BookActionLogger extends BaseStatApi {

    public static void logDetailLoad(String pagePath, IBook book, Bundle logBundle, String result) {
        HashMap<String, String> args = args(pagePath, book);
        // The source type and keyword come from the log.book_src_* keys of logBundle. A null
        // bundle leaves them unset.
        putSrcInfo(args, BookSrcInfoBuilder.buildSrcInfo(logBundle, pagePath, book));
        // The result string is sent as given under d_result, even when null.
        args.put("d_result", result);
        onEvent("detail_load", args);
    }

    public static void logRecommendClick(String pagePath) {
        // With a null book, only d_path is sent.
        onEvent("detail_recommend_click", args(pagePath, null));
    }

    public static void logCoverClick(String pagePath, IBook book) {
        onEvent("detail_cover_click", args(pagePath, book));
    }

    public static void logAddShelf(String pagePath) {
        onEvent("detail_add_shelf", args(pagePath, null));
    }

    public static void logShare(String pagePath, IBook book, Bundle logBundle) {
        HashMap<String, String> args = args(pagePath, book);
        putSrcInfo(args, BookSrcInfoBuilder.buildSrcInfo(logBundle, pagePath, book));
        onEvent("detail_share", args);
    }

    public static void logListenClick(String pagePath, IBook book) {
        onEvent("detail_listen_click", args(pagePath, book));
    }

    public static void logReadClick(String pagePath, IBook book) {
        onEvent("detail_read_click", args(pagePath, book));
    }

    /**
     * A null book leaves the map with only d_path, which is how the recommend and add-to-shelf
     * events are sent.
     */
    private static HashMap<String, String> args(String pagePath, IBook book) {
        HashMap<String, String> args = new HashMap<>();
        args.put("d_path", pagePath);
        if (book != null) {
            putBookInfo(args, book);
        }
        return args;
    }
}
