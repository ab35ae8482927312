// Stand-in for the Umeng common SDK: no push service here; it keeps the settings the app gives it.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    private static String appKey;
    private static String channel;
    private static boolean logEnabled;

    /**
     * deviceType and secret are ignored here, while Umeng's init uses both.
     */
    public static void init(Context context, String key, String ch, int deviceType, String secret) {
        appKey = key;
        channel = ch;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }
}
