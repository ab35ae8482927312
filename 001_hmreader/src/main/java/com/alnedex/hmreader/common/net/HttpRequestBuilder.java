/*
 * Hands out mutable HttpRequest builders whose fluent setters collect the url, parameters, method,
 * result type and callback. HttpClientHolder.execute later calls build to turn one into an OkHttp
 * Request. Parameters keep insertion order, and the common device and user fields are added only
 * when asked for.
 */
package com.alnedex.hmreader.common.net;

import android.os.Build;

import com.iflytek.lab.IflyApplication;
import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.util.IflyHelper;
import com.alnedex.hmreader.app.biz.AppModule;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Builds the app's server requests: url, parameters (GET query or POST form) and the callback
 * that receives the answer through {@link HttpClientHolder#execute(HttpRequest)}.
 */
public class HttpRequestBuilder {

    private static final HttpRequestBuilder INSTANCE = new HttpRequestBuilder();

    public static HttpRequestBuilder getInstance() {
        return INSTANCE;
    }

    public HttpRequest newRequest() {
        return new HttpRequest();
    }

    /**
     * Parameters every request of the app carries: client version, package, channel and device,
     * plus the user id once a user is known.
     */
    public static Map<String, String> getCommonParams() {
        // LinkedHashMap keeps the parameters in the order they are put, which is the order they
        // appear in the query or form.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("appVersion", IflyHelper.getVersionName());
        params.put("versionCode", String.valueOf(IflyHelper.getVersionCode()));
        params.put("packageName", IflyHelper.getPackageName());
        params.put("channel", IflyHelper.getChannel(IflyApplication.getApp()));
        params.put("os", "android");
        params.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
        params.put("model", String.valueOf(Build.MODEL));
        // Any exception while reading the user id leaves userId empty instead of failing the
        // request, as does a null id.
        try {
            String userId = AppModule.getUserModule().getUserId();
            params.put("userId", userId == null ? "" : userId);
        } catch (Exception e) {
            params.put("userId", "");
        }
        return params;
    }

    public static class HttpRequest {
        private String url;
        private final Map<String, String> params = new LinkedHashMap<>();
        private boolean post;
        private Type responseType;
        private ActionCallback callback;

        public HttpRequest url(String url) {
            this.url = url;
            return this;
        }

        public HttpRequest param(String key, Object value) {
            // Null keys and values are skipped, and others are stored with String.valueOf. A
            // repeated key replaces the earlier value but keeps its first position.
            if (key != null && value != null) {
                params.put(key, String.valueOf(value));
            }
            return this;
        }

        /**
         * Common parameters go through param. Adding them after a param call with the same key
         * overwrites that value, and adding them before lets later param calls overwrite the
         * common one.
         */
        public HttpRequest addCommonParams(boolean add) {
            if (add) {
                for (Map.Entry<String, String> entry : getCommonParams().entrySet()) {
                    param(entry.getKey(), entry.getValue());
                }
            }
            return this;
        }

        public HttpRequest post() {
            this.post = true;
            return this;
        }

        /** The type "data" is parsed into; without it the callback's type argument is used. */
        public HttpRequest responseType(Type type) {
            this.responseType = type;
            return this;
        }

        public HttpRequest callback(ActionCallback callback) {
            this.callback = callback;
            return this;
        }

        public String getUrl() {
            return url;
        }

        public Type getResponseType() {
            return responseType;
        }

        public ActionCallback getCallback() {
            return callback;
        }

        Request build() {
            // HttpUrl.get throws on a null or malformed url; execute catches that and reports it
            // to the callback.
            HttpUrl httpUrl = HttpUrl.get(url);
            Request.Builder builder = new Request.Builder();
            // POST sends the parameters only as a form body and leaves the url's own query as
            // given. GET appends them as query parameters, encoded by HttpUrl.
            if (post) {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    form.add(entry.getKey(), entry.getValue());
                }
                builder.url(httpUrl).post(form.build());
            } else {
                HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
                }
                builder.url(urlBuilder.build()).get();
            }
            return builder.build();
        }
    }
}
