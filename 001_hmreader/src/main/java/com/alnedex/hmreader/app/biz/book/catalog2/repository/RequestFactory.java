/*
 * A singleton that performs blocking GET requests with the shared OkHttp client from
 * HttpClientHolder and returns the response body as a string. Any non-success status or missing
 * body becomes an IOException. The response is closed in every case.
 */
package com.alnedex.hmreader.app.biz.book.catalog2.repository;

import com.alnedex.hmreader.common.net.HttpClientHolder;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Plain GET requests of whole files (rule files and the like) through the app's HTTP client.
 */
public class RequestFactory {

    private static final RequestFactory INSTANCE = new RequestFactory();

    public static RequestFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Fetches the url and returns its body; blocks, so it runs off the main thread.
     */
    public String execute(String url) throws IOException {
        Request request = new Request.Builder().url(url).get().build();
        // A synchronous call that blocks the calling thread until the response arrives.
        Response response = HttpClientHolder.getInstance().getOkHttpClient().newCall(request).execute();
        try {
            // Non-2xx statuses are errors too; the message carries the code and url.
            // BookApi.fetchPage turns any IOException into ERROR_NETWORK.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code() + ": " + url);
            }
            return response.body().string();
        } finally {
            // In finally, so the connection is released even after a throw, and after the body has
            // been read into a string.
            response.close();
        }
    }
}
