/*
 * Writes page visits and events to the log under one tag. Timed entries share startTimes, keyed
 * with a "page:" or "event:" prefix so that a page and an event with the same name do not collide.
 * A start stores the current time, and the matching end removes it and logs the elapsed
 * milliseconds. Duration events also keep their parameters until onEventEnd, and reset clears all
 * timing state.
 */
package com.alnedex.hmreader.common.util;

import com.iflytek.lab.util.Logging;
import com.alnedex.hmreader.app.bean.IBook;

import java.util.HashMap;
import java.util.Map;

/**
 * Page and event statistics. Pages and duration events are timed from their start to their end;
 * everything is written to the log under the tag "PageStatistics".
 */
public class PageStatistics {

    private static final String TAG = "PageStatistics";
    /**
     * Shared by pages and events and touched only inside synchronized methods, since HashMap is
     * not thread-safe.
     */
    private static final Map<String, Long> startTimes = new HashMap<>();
    private static final Map<String, HashMap<String, String>> eventParams = new HashMap<>();
    private static long pausedAt;

    /**
     * A null book gives an empty map, and each value is put as the book returns it.
     */
    public static HashMap<String, String> getBookParams(IBook book) {
        HashMap<String, String> params = new HashMap<>();
        if (book != null) {
            params.put("d_book_id", book.getBookId());
            params.put("d_book_name", book.getName());
            params.put("d_book_author", book.getAuthor());
        }
        return params;
    }

    public static synchronized void onPageStart(String page) {
        startTimes.put("page:" + page, System.currentTimeMillis());
        Logging.d(TAG, "进入页面 " + page);
    }

    public static synchronized void onPageEnd(String page) {
        // An end without a start logs 0 ms, because elapsed answers 0 for a missing key; a second
        // end for the same page also logs 0.
        Logging.d(TAG, "离开页面 " + page + " 停留" + elapsed("page:" + page) + "ms");
    }

    public static void onEvent(String event, Map<String, String> params) {
        Logging.d(TAG, "事件 " + event + " " + params);
    }

    public static synchronized void beginEvent(String event, HashMap<String, String> params) {
        startTimes.put("event:" + event, System.currentTimeMillis());
        // Beginning the same event again replaces its start time and its parameters.
        eventParams.put(event, params);
    }

    public static synchronized void onEventEnd(String event) {
        // Only an event that was begun is logged; an unmatched end is dropped silently, unlike
        // onPageEnd.
        if (startTimes.containsKey("event:" + event)) {
            Logging.d(TAG, "事件 " + event + " 时长" + elapsed("event:" + event) + "ms " + eventParams.remove(event));
        }
    }

    private static long elapsed(String key) {
        // Removing the start means each start is measured only once.
        Long start = startTimes.remove(key);
        return start == null ? 0 : System.currentTimeMillis() - start;
    }

    public static void logRead(IBook book) {
        onEvent("EVENT_BOOK_READ", getBookParams(book));
    }

    public static void logListen(IBook book) {
        onEvent("EVENT_BOOK_LISTEN", getBookParams(book));
    }

    public static void logPurchase(String bookId, String source) {
        HashMap<String, String> params = new HashMap<>();
        params.put("d_book_id", bookId);
        params.put("d_source", source);
        onEvent("EVENT_BOOK_PURCHASE", params);
    }

    public static void logLoginTipShown(String page, Object money) {
        onEvent("EVENT_LOGIN_TIP_SHOW", moneyParams(page, money));
    }

    public static void logLoginTipClicked(String page, Object money) {
        onEvent("EVENT_LOGIN_TIP_CLICK", moneyParams(page, money));
    }

    private static HashMap<String, String> moneyParams(String page, Object money) {
        HashMap<String, String> params = new HashMap<>();
        params.put("d_page", page);
        // String.valueOf turns a null money into the text "null" instead of failing.
        params.put("d_money", String.valueOf(money));
        return params;
    }

    /** Pauses the page timing while the user goes elsewhere (e.g. recharge). */
    public static synchronized void pause() {
        pausedAt = System.currentTimeMillis();
    }

    public static synchronized void reset() {
        pausedAt = 0;
        startTimes.clear();
        eventParams.clear();
    }

    public static synchronized void recordEvent(String page, String value) {
        HashMap<String, String> params = new HashMap<>();
        params.put("d_page", page);
        params.put("d_value", value);
        // The pause time is added only after pause has been called and before reset sets it back
        // to 0.
        if (pausedAt > 0) {
            params.put("d_paused_at", String.valueOf(pausedAt));
        }
        onEvent("EVENT_PAGE_RECORD", params);
    }
}
