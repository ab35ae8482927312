// Stand-in for the maker's file-transfer SDK: keeps the download settings the app gives it.
package com.iflytek.drip.filetransfersdk.http.volley;

public class DownloadMgrCreator {
    private static final DownloadMgrCreator INSTANCE = new DownloadMgrCreator();
    private DownloadMgrParams params = new DownloadMgrParams.Builder().build();

    public static DownloadMgrCreator instance() {
        return INSTANCE;
    }

    public void init(DownloadMgrParams params) {
        this.params = params;
    }

    public DownloadMgrParams getParams() {
        return params;
    }
}
