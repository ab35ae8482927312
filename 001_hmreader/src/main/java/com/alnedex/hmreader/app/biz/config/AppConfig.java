/*
 * Resolves the base URL on every call, so a value saved with setServerUrl applies to the next
 * request without a restart. Every endpoint and H5 page URL is that base plus a fixed path.
 * getServerUrl trims the setting and ends it with "/", and getUrl drops one leading "/" of the
 * path, so the two join with exactly one slash. The preference store from prefs() is shared with
 * BookReadProgress and ConfigManager.
 */
package com.alnedex.hmreader.app.biz.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.iflytek.lab.IflyApplication;

/**
 * Server addresses. Every URL is built on one base URL, a setting: the system property
 * "hmreader.server", else the preference "hmreader.server" (store "app_config"), else the local server.
 */
public class AppConfig {

    public static final String KEY_SERVER = "hmreader.server";
    public static final String DEFAULT_SERVER = "http://127.0.0.1:8080/";

    public static String getServerUrl() {
        String server = System.getProperty(KEY_SERVER);
        // A blank system property counts as unset and falls through to the preference.
        if (server == null || server.trim().length() == 0) {
            try {
                server = prefs().getString(KEY_SERVER, null);
            } catch (Exception e) {
                server = null;
            }
        }
        if (server == null || server.trim().length() == 0) {
            server = DEFAULT_SERVER;
        }
        server = server.trim();
        return server.endsWith("/") ? server : server + "/";
    }

    public static void setServerUrl(String url) {
        // Stored as given, untrimmed and without a slash added; getServerUrl normalises it when
        // read. A system property still takes precedence over it.
        prefs().edit().putString(KEY_SERVER, url).apply();
    }

    // The app's own settings store
    static SharedPreferences prefs() {
        return IflyApplication.getApp().getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    /** Joins a path (with or without a leading '/') to the base URL. */
    public static String getUrl(String path) {
        if (path == null) {
            return getServerUrl();
        }
        return getServerUrl() + (path.startsWith("/") ? path.substring(1) : path);
    }

    public static String getConfigUrl() {
        return getUrl("api/config");
    }

    public static String getUpdateCheckUrl() {
        return getUrl("api/update/check");
    }

    public static String getFlowCheckUrl() {
        return getUrl("api/update/flow");
    }

    public static String getConfigFileUrl() {
        return getUrl("api/config/file");
    }

    public static String getAbTestUrl() {
        return getUrl("api/abtest");
    }

    public static String getFeedbackUrl() {
        return getUrl("api/feedback");
    }

    public static String getPageUrl(String path) {
        // Pages live under "pages/": "share/book.html?cid=x" becomes the base plus
        // "pages/share/book.html?cid=x".
        return getUrl("pages/" + (path.startsWith("/") ? path.substring(1) : path));
    }

    public static String getVipPageUrl() {
        return getPageUrl("vip.html");
    }

    public static String getRechargeUrl() {
        return getPageUrl("recharge.html");
    }

    public static String getWebListenGuideUrl() {
        return getPageUrl("web_listen_guide.html");
    }

    public static String getAvatarHost() {
        return getUrl("files/");
    }
}
