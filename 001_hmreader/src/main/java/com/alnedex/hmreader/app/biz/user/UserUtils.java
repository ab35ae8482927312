/*
 * Helpers that decide whether a server user id is usable.
 */
package com.alnedex.hmreader.app.biz.user;

import android.text.TextUtils;

public class UserUtils {

    public static boolean isUserIdEmpty(String userId) {
        // Null, "", "0" and the text "null" all count as no id.
        return TextUtils.isEmpty(userId) || "0".equals(userId) || "null".equals(userId);
    }

    /** The server's user ids are numbers. */
    public static boolean isValidUserId(String userId) {
        // "123" is valid; "12a" fails the digits check.
        return !isUserIdEmpty(userId) && TextUtils.isDigitsOnly(userId);
    }
}
