/*
 * Fetches the ad settings from the app's server, keeps a raw answer in the private preferences
 * file "ad_config", and parses that cache back into AppAdConfigs on demand. load resets a static
 * retry counter shared by all callers. retry sends again only while that counter is below 2, so
 * one load leads to at most three requests. Both request paths parse the answer straight into
 * AppAdConfigs for the callback and do not write the cache themselves.
 */
package com.alnedex.hmreader.app.ad.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iflytek.lab.IflyApplication;
import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.util.Logging;
import com.alnedex.hmreader.app.ad.domain.AppAdConfigs;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;

/**
 * The ad settings request, its cache and the iFly ad server address.
 */
public class AdConfigApi {

    private static final String KEY_RAW = "ad_config_raw";
    private static final int MAX_RETRIES = 2;

    /**
     * Static, so a retry counts against the most recent load whoever made it.
     */
    private static int retries;

    /**
     * The iFly ad request goes to the app's server (a setting), not to a host of the ad network.
     */
    public static String getIflyAdUrl() {
        return AppConfig.getUrl("api/ad/ifly");
    }

    /**
     * GET api/ad/config.
     */
    public static void load(ActionCallback<AppAdConfigs> callback) {
        retries = 0;
        request(callback);
    }

    /**
     * Sends the request again, at most twice after a load.
     */
    public static void retry(ActionCallback<AppAdConfigs> callback) {
        // Once the two retries are spent, the callback passed here is never called.
        if (retries >= MAX_RETRIES) {
            Logging.d("advert", "广告配置重试次数已用完");
            return;
        }
        retries++;
        request(callback);
    }

    /**
     * The text is stored as given; getCachedConfigs parses it later.
     */
    public static void cacheRawResponse(String rawData) {
        prefs().edit().putString(KEY_RAW, rawData).apply();
    }

    /**
     * The settings of the last answer, or null.
     */
    public static AppAdConfigs getCachedConfigs() {
        try {
            String raw = prefs().getString(KEY_RAW, null);
            if (raw == null) {
                return null;
            }
            JsonElement root = JsonParser.parseString(raw);
            // Accepts either an envelope with a "data" member or the settings object itself. For
            // example {"data":{...}} yields the inner object.
            JsonElement data = root.isJsonObject() && root.getAsJsonObject().has("data") ? root.getAsJsonObject().get("data") : root;
            // A "data" value that is an array or a primitive yields null, and any parse error also
            // yields null through the catch.
            return data instanceof JsonObject ? new Gson().fromJson(data, AppAdConfigs.class) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void request(ActionCallback<AppAdConfigs> callback) {
        // The URL comes from AppConfig, the same source getIflyAdUrl uses.
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/ad/config"))
                .addCommonParams(true)
                .responseType(AppAdConfigs.class)
                .callback(callback));
    }

    private static SharedPreferences prefs() {
        return IflyApplication.getApp().getSharedPreferences("ad_config", Context.MODE_PRIVATE);
    }
}
