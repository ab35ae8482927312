/*
 * Requests one ad over HTTP, turns its JSON answer into an AdData for an AdDataListener, and later
 * sends GET requests to tracking URLs. load describes the placement, device, network and app as
 * JSON and posts it with the shared OkHttp client to the URL from AdConfigApi. It then parses the
 * first batch_ma item on the callback thread. Listener calls are posted to the UI thread:
 * onDataLoaded on success, onDataPrepared on a network or parse error. The static userAgent
 * captured in load is sent with every tracking request, so reports depend on an earlier load.
 */
package com.alnedex.hmreader.app.ad.provider;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iflytek.lab.handler.Dispatch;
import com.iflytek.lab.util.CommonUtils;
import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.MapUtils;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.ad.api.AdConfigApi;
import com.alnedex.hmreader.app.ad.domain.AdData;
import com.alnedex.hmreader.app.ad.domain.AdParam;
import com.alnedex.hmreader.app.ad.listener.AdDataListener;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.util.ExceptionHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class IflyAdProvider implements AdProvider {

    /**
     * Set on each load from a new WebView's default user agent and read by the report methods. It
     * is null until the first load.
     */
    private static String userAgent;

    @Override
    public void load(Context context, final AdParam params, final AdDataListener listener) {
        Logging.d("advert", "开始加载讯飞广告");
        // ts, adw and adh are added as numbers, and the fixed flags are added as strings.
        final JsonObject request = new JsonObject();
        request.addProperty("adunitid", params.unitId);
        request.addProperty("tramaterialtype", "json");
        request.addProperty("api_ver", "1.4.1");
        request.addProperty("is_support_deeplink", "1");
        request.addProperty("devicetype", "0");
        request.addProperty("os", "Android");
        request.addProperty("osv", IflyHelper.getOSVersionName());
        // Device identifiers are read from the application context, not from the passed context.
        request.addProperty("adid", IflyHelper.getAndroidId(HMApp.getApp()));
        request.addProperty("imei", IflyHelper.getIMEI(HMApp.getApp()));
        request.addProperty("mac", IflyHelper.getMacAddress(HMApp.getApp()));
        request.addProperty("density", CommonUtils.getDensity(HMApp.getApp()));
        request.addProperty("operator", IflyHelper.getNetworkProvider(HMApp.getApp()));
        request.addProperty("net", IflyHelper.getCurrentNetworkType(HMApp.getApp()));
        request.addProperty("ip", IflyHelper.getHostIP());
        // Constructs a WebView only to read its default user agent. The value is also kept in the
        // static field for later tracking requests.
        userAgent = new WebView(context).getSettings().getUserAgentString();
        request.addProperty("ua", userAgent);
        request.addProperty("ts", System.currentTimeMillis());
        request.addProperty("adw", params.w);
        request.addProperty("adh", params.h);
        request.addProperty("dvw", CommonUtils.getScreenWidth(HMApp.getApp()));
        request.addProperty("dvh", CommonUtils.getScreenHeight(HMApp.getApp()));
        request.addProperty("orientation", "0");
        request.addProperty("vendor", IflyHelper.getOSManufacturer());
        request.addProperty("model", IflyHelper.getDeviceModel());
        request.addProperty("lan", "zh-CN");
        request.addProperty("isboot", "0");
        request.addProperty("batch_cnt", "1");
        // App identity comes from AdParam, so each placement can carry its own platform app id,
        // name and package.
        request.addProperty("appid", params.platformAppId);
        request.addProperty("appname", params.platformAppName);
        request.addProperty("appver", IflyHelper.getVersionName());
        request.addProperty("pkgname", params.platformAppPackageName);

        // The same shared client from HttpClientHolder serves both the ad request and the tracking
        // requests.
        OkHttpClient client = HttpClientHolder.getInstance().getOkHttpClient();
        // The body is the JSON text, sent under a form-urlencoded media type.
        RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), request.toString());
        Request.Builder builder = new Request.Builder();
        builder.addHeader("X-protocol-ver", "2.0");
        builder.removeHeader("Accept-Encoding");
        builder.url(AdConfigApi.getIflyAdUrl());
        builder.post(body);
        Request request1 = builder.build();

        // enqueue returns at once, and both callbacks run on an OkHttp worker thread; this is why
        // listener calls are posted to the UI thread below.
        client.newCall(request1).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if (e != null) {
                    Logging.d("advert", "讯飞广告加载失败：" + e.toString());
                }
                // A delay of 0 still defers the listener call to the UI thread, so callers never
                // see it on the network thread.
                Dispatch.getInstance().postDelayedByUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onDataPrepared();
                        }
                    }
                }, 0);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The HTTP status is not checked. A body that is not the expected JSON fails
                    // during parsing and lands in the catch.
                    String result = response.body().string();
                    Logging.d("advert", "讯飞广告返回数据：" + result);
                    JsonObject json = new JsonParser().parse(result).getAsJsonObject();
                    // Only the first batch_ma item is used. A missing or empty array throws and is
                    // reported as failure.
                    JsonObject dataObj = json.getAsJsonArray("batch_ma").get(0).getAsJsonObject();

                    final AdData<JsonObject> adData = new AdData<JsonObject>();
                    // adtype is required: without it, get returns null and the call throws, which
                    // the catch turns into onDataPrepared.
                    adData.type = dataObj.get("adtype").getAsString();
                    // Optional text fields default to an empty string when the key is absent.
                    adData.title = dataObj.get("title") == null ? "" : dataObj.get("title").getAsString();
                    adData.subTitle = dataObj.get("sub_title") == null ? "" : dataObj.get("sub_title").getAsString();
                    adData.imgUrl = dataObj.get("image") == null ? "" : dataObj.get("image").getAsString();
                    adData.iconUrl = dataObj.get("icon") == null ? "" : dataObj.get("icon").getAsString();
                    adData.landingUrl = dataObj.get("landing_url") == null ? "" : dataObj.get("landing_url").getAsString();
                    adData.downloadType = dataObj.get("download_type") == null ? "" : dataObj.get("download_type").getAsString();
                    adData.packageName = dataObj.get("package_name") == null ? "" : dataObj.get("package_name").getAsString();
                    adData.deeplink = dataObj.get("deep_link") == null ? "" : dataObj.get("deep_link").getAsString();
                    // The click label follows adtype: download, redirect, or empty for any other
                    // value.
                    if ("download".equals(adData.type)) {
                        adData.clickText = "点击下载";
                    } else if ("redirect".equals(adData.type)) {
                        adData.clickText = "了解详情";
                    } else {
                        adData.clickText = "";
                    }
                    // Absent tracking arrays stay null rather than becoming empty lists.
                    JsonArray imprUrlArray = dataObj.get("impr_url") == null ? null : dataObj.get("impr_url").getAsJsonArray();
                    adData.imprUrls = toUrlList(imprUrlArray);
                    JsonArray clickUrlArray = dataObj.get("click_url") == null ? null : dataObj.get("click_url").getAsJsonArray();
                    adData.clickUrls = toUrlList(clickUrlArray);
                    JsonArray instDownStartUrlArray = dataObj.get("inst_downstart_url") == null ? null : dataObj.get("inst_downstart_url").getAsJsonArray();
                    adData.instDownStartUrls = toUrlList(instDownStartUrlArray);
                    JsonArray instDownSuccUrlArray = dataObj.get("inst_downsucc_url") == null ? null : dataObj.get("inst_downsucc_url").getAsJsonArray();
                    adData.instDownSuccUrls = toUrlList(instDownSuccUrlArray);
                    JsonArray instInstallStartUrlArray = dataObj.get("inst_installstart_url") == null ? null : dataObj.get("inst_installstart_url").getAsJsonArray();
                    adData.instInstallStartUrls = toUrlList(instInstallStartUrlArray);
                    JsonArray instInstallSuccUrlArray = dataObj.get("inst_installsucc_url") == null ? null : dataObj.get("inst_installsucc_url").getAsJsonArray();
                    adData.instInstallSuccUrls = toUrlList(instInstallSuccUrlArray);
                    // A missing w or h falls back to the requested size; for example, a response
                    // without w for a 640-wide placement gives w = 640.
                    adData.w = dataObj.get("w") == null ? params.w : dataObj.get("w").getAsInt();
                    adData.h = dataObj.get("h") == null ? params.h : dataObj.get("h").getAsInt();
                    adData.source = "讯飞广告";
                    // The raw item is kept as nativeData, but the report methods read the parsed
                    // URL lists instead.
                    adData.nativeData = dataObj;

                    Dispatch.getInstance().postDelayedByUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onDataLoaded(adData);
                            }
                        }
                    }, 0);
                } catch (final Exception e) {
                    // Any exception, whether from I/O, parsing or a missing field, ends up here,
                    // and the listener hears onDataPrepared on the UI thread.
                    ExceptionHandler.handle(e);
                    Dispatch.getInstance().postDelayedByUIThread(new Runnable() {
                        @Override
                        public void run() {
                            Logging.d("advert", "讯飞广告加载失败：" + e.getLocalizedMessage());
                            if (listener != null) {
                                listener.onDataPrepared();
                            }
                        }
                    }, 0);
                }
            }
        });
    }

    /**
     * Converts a JSON array of URLs to strings. Null input gives null, and each non-null element
     * is read with getAsString.
     */
    private List<String> toUrlList(JsonArray urlArray) {
        List<String> urls;
        if (urlArray == null) {
            urls = null;
        } else {
            urls = new ArrayList<String>();
            for (int x = 0; x < urlArray.size(); x++) {
                JsonElement urlElement = urlArray.get(x);
                if (urlElement != null) {
                    urls.add(urlElement.getAsString());
                }
            }
        }
        return urls;
    }


    @Override
    public void reportImpression(AdData data, View adView) {
        Logging.d("advert", "讯飞广告展示监控上报");
        // Each non-blank impression URL gets its own GET request with the stored user agent. An
        // exception, for example from a URL that cannot be parsed, ends the loop and is dropped,
        // so later URLs are not sent.
        try {
            if (ListUtils.isNotEmpty(data.imprUrls)) {
                for (Object imprUrl : data.imprUrls) {
                    String url = imprUrl.toString();
                    if (!StringUtils.isBlank(url)) {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("User-Agent", userAgent);
                        postTrackingUrl(url, headers);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void reportClick(AdData data, View adView) {
        Logging.d("advert", "讯飞广告点击监控上报");
        // Same flow as reportImpression, run over clickUrls.
        try {
            if (ListUtils.isNotEmpty(data.clickUrls)) {
                for (Object clickUrl : data.clickUrls) {
                    String url = clickUrl.toString();
                    if (!StringUtils.isBlank(url)) {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("User-Agent", userAgent);
                        postTrackingUrl(url, headers);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends a GET request without waiting for it. Headers are set with header(), which replaces
     * any earlier value for the same key, and the outcome is only logged.
     */
    private static void postTrackingUrl(final String url, final Map<String, String> headers) {
        OkHttpClient client = HttpClientHolder.getInstance().getOkHttpClient();
        Request.Builder builder = new Request.Builder();
        if (!MapUtils.isEmpty(headers)) {
            for (String key : headers.keySet()) {
                builder.header(key, headers.get(key));
            }
        }
        builder.url(url);
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logging.d("advert", "上报失败：" + url);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Logging.d("advert", "上报成功：" + url);
            }
        });
    }
}
