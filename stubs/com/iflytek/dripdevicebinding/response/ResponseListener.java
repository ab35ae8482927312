// Stand-in for the maker's device-binding SDK: the binding's callback.
package com.iflytek.dripdevicebinding.response;

import com.iflytek.drip.apigateway.exception.ApiException;
import com.iflytek.dripdevicebinding.pb.nano.PushBindResponseProto;

public interface ResponseListener {
    void onResponse(PushBindResponseProto.PushBindResponse pbResponse);

    void onErrorResponse(ApiException error);
}
