/*
 * Passes the order's paySign to HMSAgent.pay and maps its integer result onto the callback.
 */
package com.alnedex.hmreader.app.biz.user;

import com.huawei.android.hms.agent.HMSAgent;
import com.alnedex.hmreader.app.biz.user.domain.PayOrderInfo;

/**
 * Pays a server order through Huawei's in-app pay. A success only means the SDK took the
 * payment; the order status is confirmed with the server afterwards.
 */
public class HuaweiPayHelper {

    public interface HuaweiPayCallback {
        void onPaySuccess();

        void onPayError(int errorCode);
    }

    public static void pay(PayOrderInfo payInfo, final HuaweiPayCallback callback) {
        // A missing order or signature fails at once with -1, without calling the SDK. The
        // callback must not be null, because both paths call it.
        if (payInfo == null || payInfo.paySign == null) {
            callback.onPayError(-1);
            return;
        }
        HMSAgent.pay(payInfo.paySign, new HMSAgent.PayHandler() {
            @Override
            public void onResult(int retCode) {
                // Only 0 counts as success; every other code is passed on unchanged.
                if (retCode == 0) {
                    callback.onPaySuccess();
                } else {
                    callback.onPayError(retCode);
                }
            }
        });
    }
}
