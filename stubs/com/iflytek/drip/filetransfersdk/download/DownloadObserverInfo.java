// Stand-in for the maker's file-transfer SDK download record: url, status (3 running, 4 done) and sizes.
package com.iflytek.drip.filetransfersdk.download;

public class DownloadObserverInfo {
    private final String url;
    private int status;
    private long totleBytes;

    public DownloadObserverInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTotleBytes() {
        return totleBytes;
    }

    public void setTotleBytes(long totleBytes) {
        this.totleBytes = totleBytes;
    }
}
