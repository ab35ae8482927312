// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.download2;

/** One file download: where from, where to, and whether it has finished. */
public class DownloadTask {

    public String url;
    public String filePath;
    public boolean finished;

    public DownloadTask(String url, String filePath) {
        this.url = url;
        this.filePath = filePath;
    }
}
