/*
 * Holds the system config in a static field. getConfigInfo fills it lazily from the cached JSON or
 * from defaults, and load replaces it after a successful request. Every parse, whether cached or
 * fresh, also sets the static switches autoJumpEnabled, adCloseEnabled and featureEnabled from the
 * same JSON, which is why their getters call getConfigInfo first. The URL helpers join relative
 * paths to AppConfig's server address and leave absolute ones alone.
 */
package com.alnedex.hmreader.app.biz.config;

import com.google.gson.Gson;
import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.biz.config.domain.ConfigInfo;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;
import com.alnedex.hmreader.common.util.ExceptionHandler;

import org.json.JSONObject;

/**
 * The system configuration from the server ("data" of {@link AppConfig#getConfigUrl()}); the last
 * answer is kept in preferences and used until a new one arrives.
 */
public class ConfigManager {

    private static final String TAG = "ConfigManager";
    private static final String KEY_CONFIG = "key.system.config";

    // Reopen the book that was being read or listened to when the app crashed
    public static boolean autoJumpEnabled = true;
    private static boolean adCloseEnabled = true;
    private static boolean featureEnabled = true;
    /**
     * Null until first use; written under the class lock both in getConfigInfo and in load's
     * response.
     */
    private static ConfigInfo configInfo;

    /** Never null: the loaded config, else the cached one, else defaults. */
    public static synchronized ConfigInfo getConfigInfo() {
        if (configInfo == null) {
            String cached = null;
            try {
                cached = AppConfig.prefs().getString(KEY_CONFIG, null);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            // A cached string that fails to parse is treated as no cache, and defaults take its
            // place. The bad string stays in preferences.
            configInfo = StringUtils.isBlank(cached) ? null : parse(cached);
            if (configInfo == null) {
                configInfo = new ConfigInfo();
                // The default object goes through the same chapter-scope step as a parsed one.
                ConfigInfo.setDefaultChapterScope(configInfo);
            }
        }
        return configInfo;
    }

    /** Requests the config; on success it is applied and cached before the callback hears it. */
    public static void load(final ActionCallback<ConfigInfo> callback) {
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance()
                .newRequest()
                .url(AppConfig.getConfigUrl())
                .addCommonParams(true)
                .responseType(String.class)
                .callback(new ActionCallback<String>() {
                    @Override
                    public void onStart() {
                        if (callback != null) callback.onStart();
                    }

                    @Override
                    public void onResponse(String raw) {
                        ConfigInfo info = null;
                        try {
                            JSONObject root = new JSONObject(raw);
                            JSONObject data = root.optJSONObject("data");
                            // A response counts only with a "data" object and a code of "0". A
                            // missing code is read as "0", and so is a numeric 0. For example,
                            // {"data":{...}} alone is accepted, while {"code":"1","data":{...}}
                            // fails.
                            if (data != null && "0".equals(root.optString("code", "0"))) {
                                info = parse(data.toString());
                                if (info != null) {
                                    // The raw data is cached only after it parsed, and before the
                                    // in-memory config is replaced, so an unusable answer never
                                    // overwrites a good cache.
                                    AppConfig.prefs().edit().putString(KEY_CONFIG, data.toString()).apply();
                                    synchronized (ConfigManager.class) {
                                        configInfo = info;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            ExceptionHandler.handle(e);
                        }
                        if (callback == null) {
                            return;
                        }
                        if (info != null) {
                            callback.onResponse(info);
                        } else {
                            // A response that arrived but cannot be used reaches the caller as
                            // onFailure with ERROR_PARSE, and the previous config stays in effect.
                            callback.onFailure(new IflyException(HttpClientHolder.ERROR_PARSE, "系统配置解析失败"));
                        }
                    }

                    @Override
                    public void onFailure(IflyException exception) {
                        // A failed request changes nothing; the cached or default config stays in
                        // use.
                        Logging.w(TAG, "系统配置请求失败");
                        if (callback != null) callback.onFailure(exception);
                    }

                    @Override
                    public void onFinish() {
                        if (callback != null) callback.onFinish();
                    }
                }));
    }

    private static ConfigInfo parse(String data) {
        try {
            // Gson fills the declared fields, and the same text is parsed again as a JSONObject
            // for initExtra and for the switches.
            ConfigInfo info = new Gson().fromJson(data, ConfigInfo.class);
            JSONObject json = new JSONObject(data);
            info.initExtra(json);
            ConfigInfo.setDefaultChapterScope(info);
            // The switches are assigned as a side effect of parsing, before the object is
            // returned; a missing key sets true.
            autoJumpEnabled = json.optBoolean("autoJump", true);
            adCloseEnabled = json.optBoolean("adCloseEnabled", true);
            featureEnabled = json.optBoolean("featureEnabled", true);
            return info;
        } catch (Exception e) {
            ExceptionHandler.handle(e);
            // Any failure while parsing gives null, and each caller then keeps its fallback:
            // defaults, or the previous config.
            return null;
        }
    }

    public static boolean isAdCloseEnabled() {
        // Forces the lazy load, so the switch reflects the cached config even when nothing else
        // has asked for the config yet.
        getConfigInfo();
        return adCloseEnabled;
    }

    // Shop, balance, VIP and feedback entries of the mine tab
    public static boolean isFeatureEnabled() {
        getConfigInfo();
        return featureEnabled;
    }

    /** An absolute URL is kept; a path is joined to the server address. */
    public static String resolveUrl(String url) {
        if (StringUtils.isBlank(url) || url.startsWith("http://") || url.startsWith("https://")
                || url.startsWith("file:")) {
            return url;
        }
        return AppConfig.getUrl(url);
    }

    public static String buildPageUrl(String path) {
        // Same result as resolveUrl.
        return resolveUrl(path);
    }

    // An H5 path of a recommendation that is not an absolute URL
    public static String getLocalH5Url(String h5Url) {
        return resolveUrl(h5Url);
    }

    public static String getAvatarHost() {
        return AppConfig.getAvatarHost();
    }
}
