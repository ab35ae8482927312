/*
 * Mutable holder of one request's outcome. The constructor sets only the error type, so data and
 * tag stay null until they are assigned.
 */
package com.alnedex.hmreader.app.rx;

/**
 * The answer to one server request: the data, or an error type (0 success, 1 server failure,
 * 2 network error), and the tag the request was made with.
 */
public class ApiResult<T> {

    public int errorType;
    public T data;
    public Object tag;

    public ApiResult(int errorType) {
        this.errorType = errorType;
    }

    public boolean success() {
        // Any type other than 0, not just 1 or 2, counts as a failure.
        return errorType == 0;
    }

    @Override
    public String toString() {
        return "ApiResult{errorType=" + errorType + ", tag=" + tag + "}";
    }
}
