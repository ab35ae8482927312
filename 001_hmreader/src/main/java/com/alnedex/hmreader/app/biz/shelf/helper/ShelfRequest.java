/*
 * Each execute call builds one POST to api/shelf/delete with the common parameters, copies every
 * given entry in as a request parameter, and hands it to the shared HTTP client; the result
 * reaches the callback given at construction, with the body read as a plain Object.
 */
package com.alnedex.hmreader.app.biz.shelf.helper;

import com.iflytek.lab.callback.ActionCallback;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;

import java.util.Map;

/**
 * Tells the server which store books the user took off the shelf (parameter "bookIds", ids
 * separated by commas).
 */
public class ShelfRequest {

    private final ActionCallback<Object> callback;

    public ShelfRequest(ActionCallback<Object> callback) {
        this.callback = callback;
    }

    public void execute(Map<String, Object> params) {
        HttpRequestBuilder.HttpRequest request = HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/shelf/delete")).addCommonParams(true).post().responseType(Object.class);
        // Parameters are added in the map's own iteration order.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            request.param(entry.getKey(), entry.getValue());
        }
        request.callback(callback);
        HttpClientHolder.getInstance().execute(request);
    }
}
