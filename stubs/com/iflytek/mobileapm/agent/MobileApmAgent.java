// Stand-in for the maker's performance monitor: no monitoring service here; it keeps what it is given.
package com.iflytek.mobileapm.agent;

import android.content.Context;

public class MobileApmAgent {
    private static String appId;
    private static String module;

    public static void init(Context context, String id, String mod) {
        appId = id;
        module = mod;
    }

    public static void startApmModule(String id, String mod) {
        appId = id;
        module = mod;
    }
}
