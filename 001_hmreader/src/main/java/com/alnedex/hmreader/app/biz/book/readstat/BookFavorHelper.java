/*
 * Keeps the reading-preference state in the app preferences: a flag that a preference was chosen,
 * and the place the preference page was opened from.
 */
package com.alnedex.hmreader.app.biz.book.readstat;

import com.iflytek.lab.util.PreferenceUtils;

/**
 * 阅读偏好（喜好分类）的本地记录。
 */
public class BookFavorHelper {
    private static final String KEY_FAVOR = "key_favor";
    private static final String KEY_FAVOR_FROM = "key_favor_from";

    /** 记录阅读偏好页是从哪里打开的（"2" 我的页面）。 */
    public static void recordFrom(String from) {
        PreferenceUtils.getInstance().putStringAsync(KEY_FAVOR_FROM, from);
    }

    /** 记录已选阅读偏好，首页在系统配置到来后据此刷新页面。 */
    public static void saveFavor() {
        // Uses putBoolean here, while recordFrom uses the async string variant.
        PreferenceUtils.getInstance().putBoolean(KEY_FAVOR, true);
    }

    /** 清除已选的阅读偏好，引导页会重新询问。 */
    public static void clearFavor() {
        // Clearing sets the flag to false rather than removing the key, and it drops the recorded
        // origin.
        PreferenceUtils.getInstance().putBoolean(KEY_FAVOR, false);
        PreferenceUtils.getInstance().remove(KEY_FAVOR_FROM);
    }
}
