/*
 * Builds BookSrcInfo from a page's log Bundle and reports analytics for the listening screen.
 * reportListenStart opens a session and keeps its source and start time in static fields.
 * reportListenEnd sends the elapsed seconds and clears the source, and resetSrcInfo clears it
 * without sending anything. recordFirstPage and recordSecondPage set which page the screen shows,
 * and listenArgs attaches that value to its events as d_listen_page. All of this state is static
 * and shared by every caller.
 */
package com.alnedex.hmreader.app.biz.book.readstat;

import android.os.Bundle;

import com.iflytek.lab.util.Logging;
import com.alnedex.hmreader.app.base.stat.BaseStatApi;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.BookSrcInfo;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.book.domain.TextChapter;

import java.util.HashMap;

/**
 * 书籍来源信息与听书界面统计：来源（频道/活动/搜索）取自页面的日志参数，随听书事件一起上报。
 */
public class BookSrcInfoBuilder extends BaseStatApi {
    private static final String TAG = "BookSrcInfoBuilder";

    // 当前听书会话
    private static BookSrcInfo listenSrcInfo;
    /**
     * Set together with listenSrcInfo when a session starts. It is only read while listenSrcInfo
     * is non-null.
     */
    private static long listenStartTime;
    // 听书界面当前显示的页：1 封面，2 字幕
    private static int listenPage = 1;

    /**
     * Always returns a new object. pagePath is copied as given. The book fields stay null when
     * book is null, and the source fields stay null when params is null.
     */
    public static BookSrcInfo buildSrcInfo(Bundle params, String bookPath, IBook book) {
        BookSrcInfo info = new BookSrcInfo();
        info.pagePath = bookPath;
        if (book != null) {
            info.bookId = book.getBookId();
            info.bookName = book.getName();
        }
        if (params != null) {
            info.srcType = params.getString("log.book_src_type");
            info.srcKeyword = params.getString("log.book_src_keyword");
        }
        return info;
    }

    public static void reportListenStart(String pagePath, IBook book, Bundle extras) {
        // A new start overwrites any session that has not ended, and that earlier session's end
        // event is then never sent.
        listenSrcInfo = buildSrcInfo(extras, pagePath, book);
        listenStartTime = System.currentTimeMillis();
        HashMap<String, String> args = listenArgs(pagePath, book);
        putSrcInfo(args, listenSrcInfo);
        onEvent("listen_start", args);
    }

    public static void reportListenEnd(String pagePath) {
        // With no open session (never started, already ended, or reset), nothing is sent.
        if (listenSrcInfo == null) {
            return;
        }
        HashMap<String, String> args = new HashMap<>();
        args.put("d_path", pagePath);
        putSrcInfo(args, listenSrcInfo);
        // Whole seconds, rounded down: a session of 95,400 ms reports 95.
        args.put("i_time_len", String.valueOf((System.currentTimeMillis() - listenStartTime) / 1000));
        onEvent("listen_end", args);
        // Clearing the source turns any further end call into a no-op until the next start.
        listenSrcInfo = null;
    }

    /** 切换到别的书时清掉当前听书的来源 */
    public static void resetSrcInfo(String pagePath) {
        Logging.d(TAG, "resetSrcInfo: " + pagePath);
        // After this, reportListenEnd sends nothing for the current session. listenStartTime is
        // left as it was and is overwritten at the next start.
        listenSrcInfo = null;
    }

    public static void reportPagePath(String pagePath) {
        HashMap<String, String> args = new HashMap<>();
        args.put("d_path", pagePath);
        onEvent("listen_page_path", args);
    }

    public static void reportTipAddToShelf(String pagePath, Book book, TextChapter chapter, int chapterIndex) {
        HashMap<String, String> args = listenArgs(pagePath, book);
        // The chapter number sent is chapterIndex as given.
        args.put("i_txtchapterid", String.valueOf(chapterIndex));
        onEvent("listen_tip_add_shelf", args);
    }

    public static void recordShare(String pagePath, IBook book, String channel) {
        HashMap<String, String> args = listenArgs(pagePath, book);
        args.put("d_channel", channel);
        onEvent("listen_share", args);
    }

    public static void recordFirstPage() {
        listenPage = 1;
    }

    public static void recordSecondPage() {
        listenPage = 2;
    }

    public static void recordResume(String pagePath, IBook book, Bundle extras) {
        HashMap<String, String> args = listenArgs(pagePath, book);
        // The source info here is rebuilt from extras on each call, and the listening-session
        // fields are not touched.
        putSrcInfo(args, buildSrcInfo(extras, pagePath, book));
        onEvent("listen_page_show", args);
    }

    public static void recordPause(String pagePath, IBook book) {
        onEvent("listen_page_hide", listenArgs(pagePath, book));
    }

    /** action: 0 继续播放，1 暂停 */
    public static void reportPlayAction(String pagePath, IBook book, int action) {
        HashMap<String, String> args = listenArgs(pagePath, book);
        args.put("i_play_action", String.valueOf(action));
        onEvent("listen_play_action", args);
    }

    public static void reportForward() {
        // These three events are sent with no args map at all, so they carry no page or book.
        onEvent("listen_forward", null);
    }

    public static void reportBackward() {
        onEvent("listen_backward", null);
    }

    public static void reportCatalogOpen() {
        onEvent("listen_catalog", null);
    }

    private static HashMap<String, String> listenArgs(String pagePath, IBook book) {
        HashMap<String, String> args = new HashMap<>();
        args.put("d_path", pagePath);
        if (book != null) {
            putBookInfo(args, book);
        }
        // Attaches whichever page was last recorded, which is 1 before any record call.
        args.put("d_listen_page", String.valueOf(listenPage));
        return args;
    }
}
