// Stand-in for the maker's payment SDK configuration.
package com.iflytek.drip;

public class DripPayConfig {
    public final String wxAppId;
    public final String wxPartnerId;
    public final boolean debugMode;

    private DripPayConfig(Builder builder) {
        wxAppId = builder.wxAppId;
        wxPartnerId = builder.wxPartnerId;
        debugMode = builder.debugMode;
    }

    public static class Builder {
        private String wxAppId;
        private String wxPartnerId;
        private boolean debugMode;

        public Builder setWxAppId(String wxAppId) {
            this.wxAppId = wxAppId;
            return this;
        }

        public Builder setWxPartnerId(String wxPartnerId) {
            this.wxPartnerId = wxPartnerId;
            return this;
        }

        public Builder setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        public DripPayConfig build() {
            return new DripPayConfig(this);
        }
    }
}
