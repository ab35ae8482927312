/*
 * Classifies the entry string a listening screen was opened with. The string is checked against
 * BookReadListenActivity's FROM constants plus the literal "quick_play", and a blank entry forms
 * its own default group. Each method tests one group independently.
 */
package com.alnedex.hmreader.app.biz.book.reading.ui.helper;

import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadListenActivity;

/**
 * 听书界面的入口分类，决定打开时是否自动播放。
 */
public class FromTypes {

    /** Entries where the user asked to listen: playback starts at once. */
    public static boolean isAutoPlayFrom(String from) {
        return StringUtils.isIn(from,
                BookReadListenActivity.FROM_BOOK_DETAIL,
                BookReadListenActivity.FROM_MENU_LISTEN,
                BookReadListenActivity.FROM_READ_BOTTOM_BUTTON,
                BookReadListenActivity.FROM_BOOK_AUDIO_CATALOG,
                BookReadListenActivity.FROM_BOOK_DOWNLOAD_COMPLETE,
                BookReadListenActivity.FROM_LISTEN_RECOMMEND,
                BookReadListenActivity.FROM_H5,
                "quick_play");
    }

    /** Entries that reopen the player: it plays only if it was playing. */
    public static boolean isStateFollowingFrom(String from) {
        return StringUtils.isIn(from,
                BookReadListenActivity.FROM_NOTIFICATION,
                BookReadListenActivity.FROM_SHORTCUT,
                BookReadListenActivity.FROM_BOOKSHELF,
                BookReadListenActivity.FROM_MENU_ANCHOR);
    }

    /**
     * Null and whitespace-only entries both count as default.
     */
    public static boolean isDefaultFrom(String from) {
        return StringUtils.isBlank(from);
    }

    /** Other known entries. */
    public static boolean isPlainFrom(String from) {
        // A string that is neither blank nor in any of the lists makes all four methods return
        // false.
        return StringUtils.isIn(from,
                BookReadListenActivity.FROM_BOOK_TEXT_CATALOG,
                BookReadListenActivity.FROM_BOOKMARK_LIST,
                BookReadListenActivity.FROM_SDCARD_SCAN_LIST,
                BookReadListenActivity.FROM_BOOK_DETAIL_COVER,
                BookReadListenActivity.FROM_WEB_PAGE,
                BookReadListenActivity.FROM_LISTEN_BACK,
                BookReadListenActivity.FROM_LISTEN_READ_BTN);
    }
}
