// Stand-in for the maker's file-transfer SDK download settings.
package com.iflytek.drip.filetransfersdk.http.volley;

public class DownloadMgrParams {
    public final int maxDownloadTaskNumber;
    public final boolean debug;

    private DownloadMgrParams(Builder builder) {
        maxDownloadTaskNumber = builder.max;
        debug = builder.debug;
    }

    public static class Builder {
        private int max = 1;
        private boolean debug;

        public Builder appendMaxDownloadTaskNumber(int max) {
            this.max = max;
            return this;
        }

        public Builder appendIsDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public DownloadMgrParams build() {
            return new DownloadMgrParams(this);
        }
    }
}
