/*
 * Owns the single OkHttp client and runs HttpRequests built by HttpRequestBuilder. execute
 * enqueues the call, and the body is read as a string and checked for an HTTP error. deliver and
 * parse then turn it into the callback's result type. Every callback event goes through post, and
 * network, HTTP-status, JSON-code and parse failures all end in onFailure followed by onFinish.
 */
package com.alnedex.hmreader.common.net;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.Logging;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * The app's one OkHttp client. Answers are JSON of the form {"code":"0","msg":"","data":...}:
 * a code other than 0 is a failure, "data" is parsed into the callback's type.
 */
public class HttpClientHolder {

    private static final String TAG = "HttpClientHolder";
    public static final String ERROR_NETWORK = "-1";
    public static final String ERROR_PARSE = "-2";

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built holder.
     */
    private static volatile HttpClientHolder instance;
    private final OkHttpClient okHttpClient;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();

    private HttpClientHolder() {
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
    }

    public static HttpClientHolder getInstance() {
        if (instance == null) {
            synchronized (HttpClientHolder.class) {
                if (instance == null) {
                    instance = new HttpClientHolder();
                }
            }
        }
        return instance;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * Sends the request in the background; the callback hears onStart, onRawResponse, then
     * onResponse or onFailure, and onFinish, all on the main thread.
     */
    public void execute(final HttpRequestBuilder.HttpRequest request) {
        final ActionCallback callback = request.getCallback();
        // onStart is run or queued before the call is enqueued, so it reaches the main thread
        // ahead of any result event.
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onStart();
                }
            }
        });
        try {
            okHttpClient.newCall(request.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logging.e(TAG, "请求失败: " + request.getUrl(), e);
                    fail(callback, new IflyException(ERROR_NETWORK, "网络请求失败"));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body;
                    try {
                        // The body is read fully and closed here on OkHttp's thread, so parsing
                        // never touches the network; a read error is routed to onFailure like a
                        // network error.
                        body = response.body() != null ? response.body().string() : "";
                    } catch (IOException e) {
                        response.close();
                        onFailure(call, e);
                        return;
                    }
                    response.close();
                    // For a non-2xx answer the HTTP status code becomes the error code and the
                    // body is dropped.
                    if (!response.isSuccessful()) {
                        fail(callback, new IflyException(String.valueOf(response.code()), "服务器错误"));
                    } else {
                        deliver(request, callback, body);
                    }
                }
            });
        } catch (final Exception e) {
            // Building the request can throw, e.g. for a malformed url in HttpUrl.get, before
            // anything is enqueued; this is reported as a network error.
            Logging.e(TAG, "请求地址错误: " + request.getUrl(), e);
            fail(callback, new IflyException(ERROR_NETWORK, "请求地址错误"));
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(HttpRequestBuilder.HttpRequest request, final ActionCallback callback, final String body) {
        if (callback == null) {
            return;
        }
        Object result;
        IflyException error = null;
        try {
            // An explicit responseType wins; otherwise the type comes from the callback's generic
            // superclass, and null means the raw body string.
            Type type = request.getResponseType() != null ? request.getResponseType() : resolveType(callback.getClass());
            result = parse(body, type);
        } catch (IflyException e) {
            result = null;
            error = e;
        } catch (Exception e) {
            Logging.e(TAG, "解析失败: " + request.getUrl(), e);
            result = null;
            error = new IflyException(ERROR_PARSE, "数据解析失败");
        }
        final Object finalResult = result;
        final IflyException finalError = error;
        post(new Runnable() {
            @Override
            public void run() {
                // onRawResponse always comes first, even when parsing failed, so callers can still
                // inspect the text.
                callback.onRawResponse(body);
                if (finalError != null) {
                    callback.onFailure(finalError);
                } else {
                    callback.onResponse(finalResult);
                }
                callback.onFinish();
            }
        });
    }

    private Object parse(String body, Type type) throws IflyException {
        // For String or no type the JSON is not parsed at all, so an error code in the body is not
        // detected.
        if (type == String.class || type == null) {
            return body;
        }
        JsonElement root = JsonParser.parseString(body);
        JsonElement data = root;
        // Only an object at the root is checked for code and data; an array or primitive is parsed
        // whole. Example: {"code":"0","data":{...}} yields the inner object.
        // {"code":"7","msg":"x"} throws IflyException with code 7 and message x. An object without
        // data is parsed whole.
        if (root.isJsonObject()) {
            JsonObject object = root.getAsJsonObject();
            if (object.has("code") && !"0".equals(object.get("code").getAsString())) {
                String msg = object.has("msg") ? object.get("msg").getAsString() : "";
                throw new IflyException(object.get("code").getAsString(), msg);
            }
            if (object.has("data")) {
                data = object.get("data");
            }
        }
        return gson.fromJson(data, type);
    }

    /** The type argument the callback's class gives ActionCallback, e.g. UpdateMsg. */
    private static Type resolveType(Class<?> clazz) {
        // Walks up the class chain, so a subclass of an ActionCallback subclass still finds the
        // argument. A raw ActionCallback or a type variable gives null, and the body is then
        // delivered as a string.
        while (clazz != null && clazz != Object.class) {
            Type superType = clazz.getGenericSuperclass();
            if (superType instanceof ParameterizedType
                    && ((ParameterizedType) superType).getRawType() == ActionCallback.class) {
                Type arg = ((ParameterizedType) superType).getActualTypeArguments()[0];
                return arg instanceof Class || arg instanceof ParameterizedType ? arg : null;
            }
            clazz = clazz.getSuperclass();
        }
        return null;
    }

    /**
     * Failure paths skip onRawResponse, so the callback hears only onFailure and then onFinish.
     */
    private void fail(final ActionCallback callback, final IflyException e) {
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailure(e);
                    callback.onFinish();
                }
            }
        });
    }

    private void post(Runnable runnable) {
        // Calls made on the main thread run at once, and others are queued on the main Handler in
        // posting order, which keeps onStart ahead of the result events.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
