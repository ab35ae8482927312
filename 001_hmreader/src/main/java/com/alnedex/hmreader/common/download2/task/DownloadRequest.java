/*
 * Immutable value pairing a download's URL with the path string that DownloadTask2 hands to
 * HashUtil to name the stored file.
 */
package com.alnedex.hmreader.common.download2.task;

/**
 * A file to download: its URL and the (hashed) name it is stored under.
 */
public class DownloadRequest {

    private final String url;
    private final String path;

    public DownloadRequest(String url, String path) {
        this.url = url;
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }
}
