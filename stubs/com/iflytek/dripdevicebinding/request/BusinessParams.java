// Stand-in for the maker's device-binding SDK: the binding's parameters.
package com.iflytek.dripdevicebinding.request;

public class BusinessParams {
    public final String appId;
    public final String deviceId;
    public final String channel;
    public final String clientVersion;
    public final String userId;

    private BusinessParams(Builder builder) {
        appId = builder.appId;
        deviceId = builder.deviceId;
        channel = builder.channel;
        clientVersion = builder.clientVersion;
        userId = builder.userId;
    }

    public static class Builder {
        private final String appId;
        private final String deviceId;
        private String channel;
        private String clientVersion;
        private String userId;

        public Builder(String appId, String appSecret, String deviceId) {
            this.appId = appId;
            this.deviceId = deviceId;
        }

        public Builder appendChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder appendclientVersion(String clientVersion) {
            this.clientVersion = clientVersion;
            return this;
        }

        public Builder appendUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public BusinessParams build() {
            return new BusinessParams(this);
        }
    }
}
