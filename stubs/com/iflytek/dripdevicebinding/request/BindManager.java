// Stand-in for the maker's device-binding SDK: there is no binding server here, so a complete binding (user, token)
// is accepted on this device and an incomplete one is refused.
package com.iflytek.dripdevicebinding.request;

import android.content.Context;

import com.iflytek.drip.apigateway.exception.ApiException;
import com.iflytek.dripdevicebinding.pb.nano.PushBindResponseProto;
import com.iflytek.dripdevicebinding.response.ResponseListener;

public class BindManager {
    private final String deviceToken;
    private final BusinessParams params;
    private ResponseListener listener;
    private boolean debugable;

    public BindManager(Context context, String url, PlatFormID platform, String deviceToken, BusinessParams params) {
        this.deviceToken = deviceToken;
        this.params = params;
    }

    public BindManager setResponseListener(ResponseListener listener) {
        this.listener = listener;
        return this;
    }

    public BindManager setDebugable(boolean debugable) {
        this.debugable = debugable;
        return this;
    }

    public void bind() {
        if (listener == null) {
            return;
        }
        if (deviceToken == null || deviceToken.isEmpty() || params.userId == null || params.userId.isEmpty()) {
            listener.onErrorResponse(new ApiException("missing device token or user id"));
            return;
        }
        PushBindResponseProto.PushBindResponse response = new PushBindResponseProto.PushBindResponse();
        response.retCode = "000000";
        response.retDesc = "success";
        listener.onResponse(response);
    }
}
