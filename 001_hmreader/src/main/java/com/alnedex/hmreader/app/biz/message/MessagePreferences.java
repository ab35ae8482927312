/*
 * Stores three on/off notification switches as booleans in PreferenceUtils; each getter defaults
 * to true, so a switch counts as on until its setter first writes false.
 */
package com.alnedex.hmreader.app.biz.message;

import com.iflytek.lab.util.PreferenceUtils;

public class MessagePreferences {

    /**
     * SceneMessageFilter reads these switches: book updates gate scene 0, gift expiry gates scene
     * 2 and activities gate scene 6.
     */
    private static final String KEY_BOOK_UPDATE_NOTIFICATION = "key_book_update_notification";
    private static final String KEY_GIFT_EXPIRE_NOTIFICATION = "key_gift_expire_notification";
    private static final String KEY_ACTIVITY_NOTIFICATION = "key_activity_notification";

    public static void setBookUpdateNotification(boolean checked) {
        PreferenceUtils.getInstance().putBoolean(KEY_BOOK_UPDATE_NOTIFICATION, checked);
    }

    public static void setGiftExpireNotification(boolean checked) {
        PreferenceUtils.getInstance().putBoolean(KEY_GIFT_EXPIRE_NOTIFICATION, checked);
    }

    public static void setActivityNotification(boolean checked) {
        PreferenceUtils.getInstance().putBoolean(KEY_ACTIVITY_NOTIFICATION, checked);
    }

    /**
     * Returns true when the key was never written, so notifications start enabled.
     */
    public static boolean isBookUpdateNotification() {
        return PreferenceUtils.getInstance().getBoolean(KEY_BOOK_UPDATE_NOTIFICATION, true);
    }

    public static boolean isGiftExpireNotification() {
        return PreferenceUtils.getInstance().getBoolean(KEY_GIFT_EXPIRE_NOTIFICATION, true);
    }

    public static boolean isActivityNotification() {
        return PreferenceUtils.getInstance().getBoolean(KEY_ACTIVITY_NOTIFICATION, true);
    }
}
