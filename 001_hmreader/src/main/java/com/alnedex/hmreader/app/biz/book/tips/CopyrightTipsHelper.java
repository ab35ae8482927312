package com.alnedex.hmreader.app.biz.book.tips;

import android.content.SharedPreferences;

import com.iflytek.lab.IflyApplication;

/**
 * The copyright-expiry tip of a book is shown until the user closes it for that book.
 */
public class CopyrightTipsHelper {

    private static SharedPreferences prefs() {
        return IflyApplication.getApp().getSharedPreferences("copyright_tips", 0);
    }

    public static boolean shouldShowTips(String bookId) {
        return !prefs().getBoolean(bookId, false);
    }

    public static void markTipsClosed(String bookId) {
        prefs().edit().putBoolean(bookId, true).apply();
    }
}
