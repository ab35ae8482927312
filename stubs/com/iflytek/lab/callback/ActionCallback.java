// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.callback;

import com.iflytek.lab.exception.IflyException;

/**
 * Hears one request: onStart, then onRawResponse and onResponse (or onFailure), then onFinish.
 */
public abstract class ActionCallback<T> {

    public void onStart() {
    }

    /** The response body as received, before it is parsed. */
    public void onRawResponse(String rawData) {
    }

    public void onResponse(T response) {
    }

    public void onFailure(IflyException exception) {
    }

    public void onFinish() {
    }
}
