/*
 * Callback contract for one download, each call carrying the item being downloaded; progress also
 * passes a status code beside the value.
 */
package com.alnedex.hmreader.common.download2;

/**
 * Hears one download; status 1 means downloading.
 */
public interface DownloadListener<T> {

    void onComplete(T t);

    void onError(T t, String code, String msg);

    void onProgress(T t, int status, float progress);
}
