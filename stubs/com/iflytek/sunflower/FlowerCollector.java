// Stand-in for the maker's analytics SDK: no analytics server here; it keeps its settings and the online
// parameters (none arrive, so each reads as null).
package com.iflytek.sunflower;

import android.content.Context;

import org.json.JSONObject;

public class FlowerCollector {
    private static boolean debugMode;
    private static boolean collectWf;
    private static boolean pageMode;
    private static String channel;
    private static JSONObject onlineParams = new JSONObject();

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void setCollectWfEnable(boolean enable) {
        collectWf = enable;
    }

    public static void openPageMode(boolean open) {
        pageMode = open;
    }

    public static void setChannel(String ch) {
        channel = ch;
    }

    public static void updateOnlineConfig(Context context, OnlineConfigListener listener) {
        listener.onDataReceived(onlineParams);
    }

    public static String getOnlineParams(Context context, String key) {
        return onlineParams.has(key) ? onlineParams.optString(key) : null;
    }
}
