// Stand-in for the Baidu native ad SDK's request parameters.
package com.baidu.mobad.feeds;

public class RequestParameters {
    public final int width;
    public final int height;
    public final int downloadAppConfirmPolicy;

    private RequestParameters(Builder builder) {
        width = builder.width;
        height = builder.height;
        downloadAppConfirmPolicy = builder.policy;
    }

    public static class Builder {
        private int width;
        private int height;
        private int policy;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder downloadAppConfirmPolicy(int policy) {
            this.policy = policy;
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(this);
        }
    }
}
