/*
 * Sends reading and listening duration events through BaseStatApi.onEvent. Callers measure the
 * time and pass it in milliseconds, and timed turns it into whole seconds under i_time_len. Web
 * page reading is timed here instead. onPageResume stores the url and start time in static fields,
 * and onPagePause sends the elapsed time once and resets the start to zero, so the two calls must
 * alternate.
 */
package com.alnedex.hmreader.app.biz.book.readstat;

import android.os.Bundle;

import com.alnedex.hmreader.app.base.stat.BaseStatApi;
import com.alnedex.hmreader.app.bean.IBook;

import java.util.HashMap;

/**
 * 看书/听书时长事件的上报（ReadListenStatsPresenter 配对开始与结束），以及网页阅读时长。
 */
public class ReadListenReporter extends BaseStatApi {

    /**
     * Shared by all callers, so only one web reading session is tracked at a time.
     */
    private static String webUrl;
    private static long webStartTime;

    public static void reportModeSwitch(String pagePath, IBook book, Bundle extras, int curMode) {
        HashMap<String, String> args = args(pagePath, book, extras);
        args.put("d_mode", String.valueOf(curMode));
        onEvent("read_mode_switch", args);
    }

    public static void reportReadStart(String pagePath, IBook book, int mode, Bundle extras) {
        HashMap<String, String> args = args(pagePath, book, extras);
        args.put("d_mode", String.valueOf(mode));
        onEvent("read_start", args);
    }

    public static void reportReadEnd(String pagePath, IBook book, Bundle extras, long time) {
        onEvent("read_end", timed(args(pagePath, book, extras), time));
    }

    public static void reportReadOrListenStart(String pagePath, IBook book, Bundle extras, boolean byRead) {
        HashMap<String, String> args = args(pagePath, book, extras);
        // A read sends "1" and a listen sends "0".
        args.put("d_by_read", byRead ? "1" : "0");
        onEvent("read_or_listen_start", args);
    }

    public static void reportReadOrListenEnd(String pagePath, IBook book, Bundle extras, long time, boolean byRead) {
        HashMap<String, String> args = timed(args(pagePath, book, extras), time);
        args.put("d_by_read", byRead ? "1" : "0");
        onEvent("read_or_listen_end", args);
    }

    public static void reportReadAndListenStart(String pagePath, IBook book, Bundle extras) {
        onEvent("read_and_listen_start", args(pagePath, book, extras));
    }

    public static void reportReadAndListenEnd(String pagePath, IBook book, Bundle extras, long time) {
        onEvent("read_and_listen_end", timed(args(pagePath, book, extras), time));
    }

    public static void reportReadProgress(String pagePath, IBook book) {
        // Null extras give source info that holds only the path and book fields.
        HashMap<String, String> args = args(pagePath, book, null);
        // Without a progress record, the event goes out without i_txtchapterid.
        if (book != null && book.getProgress() != null) {
            args.put("i_txtchapterid", String.valueOf(book.getProgress().getLastReadChapterIndex()));
        }
        onEvent("read_progress", args);
    }

    public static void onPageResume(String pagePath, String url) {
        webUrl = url;
        webStartTime = System.currentTimeMillis();
    }

    public static void onPagePause(String pagePath, String url) {
        // Zero means no session is open, either never resumed or already paused, so a repeated
        // pause sends nothing.
        if (webStartTime == 0) {
            return;
        }
        HashMap<String, String> args = new HashMap<>();
        args.put("d_path", pagePath);
        // Prefers the url passed to pause and falls back to the one saved at resume.
        args.put("d_web_url", url != null ? url : webUrl);
        // Example: resumed at 10,000 ms and paused at 73,500 ms sends i_time_len 63.
        onEvent("web_read", timed(args, System.currentTimeMillis() - webStartTime));
        webStartTime = 0;
    }

    private static HashMap<String, String> args(String pagePath, IBook book, Bundle extras) {
        HashMap<String, String> args = new HashMap<>();
        args.put("d_path", pagePath);
        // Source info is added only together with book info, so a null book leaves just d_path.
        if (book != null) {
            putBookInfo(args, book);
            putSrcInfo(args, BookSrcInfoBuilder.buildSrcInfo(extras, pagePath, book));
        }
        return args;
    }

    private static HashMap<String, String> timed(HashMap<String, String> args, long timeMillis) {
        // Integer division rounds down, so 1,999 ms is reported as 1 and anything under a second
        // as 0.
        args.put("i_time_len", String.valueOf(timeMillis / 1000));
        return args;
    }
}
