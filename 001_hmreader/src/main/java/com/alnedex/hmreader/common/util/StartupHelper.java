/*
 * Counts home screen starts in a private preferences file and stores the time of the first start.
 * isFirstStart stays true while the count is at most 1.
 */
package com.alnedex.hmreader.common.util;

import com.iflytek.lab.IflyApplication;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the starts of the home screen and remembers the first one.
 */
public class StartupHelper {

    private static final String KEY_COUNT = "startup.count";
    private static final String KEY_FIRST = "startup.first.time";

    public static void init() {
        SharedPreferences prefs = IflyApplication.getApp().getSharedPreferences("startup", Context.MODE_PRIVATE);
        // The incremented count and the first-start time go through one editor, so both are
        // applied together. After the first init the count is 1, so isFirstStart holds during that
        // whole first run.
        SharedPreferences.Editor editor = prefs.edit().putInt(KEY_COUNT, prefs.getInt(KEY_COUNT, 0) + 1);
        if (!prefs.contains(KEY_FIRST)) {
            editor.putLong(KEY_FIRST, System.currentTimeMillis());
        }
        editor.apply();
    }

    public static boolean isFirstStart() {
        return IflyApplication.getApp().getSharedPreferences("startup", Context.MODE_PRIVATE).getInt(KEY_COUNT, 0) <= 1;
    }
}
