/*
 * Logs caught exceptions with their message and stack trace under one tag. handle ignores null,
 * while report still logs without a throwable and uses an empty message.
 */
package com.alnedex.hmreader.common.util;

import com.iflytek.lab.util.Logging;

/**
 * Central place for caught exceptions: logs them with a tag so that they show up in one place.
 */
public class ExceptionHandler {

    private static final String TAG = "ExceptionHandler";

    public static void handle(Throwable throwable) {
        if (throwable != null) {
            Logging.e(TAG, "捕获异常: " + throwable.getMessage(), throwable);
        }
    }

    public static void report(String type, Throwable throwable) {
        Logging.e(TAG, "上报异常[" + type + "]: " + (throwable == null ? "" : throwable.getMessage()), throwable);
    }
}
