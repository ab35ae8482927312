// Stand-in for the maker's payment SDK: the device has the pay app (WeChat), but there is no payment service
// here, so every payment answers unpaid.
package com.iflytek.drip;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.drip.entities.Charge;
import com.iflytek.drip.exception.DripPayException;
import com.iflytek.drip.listener.IPayListener;

public class DripPay {
    private static DripPayConfig config;
    private static boolean paidForTest;

    public static void initialize(Context context, DripPayConfig payConfig) throws DripPayException {
        if (payConfig == null) {
            throw new DripPayException("no pay config");
        }
        config = payConfig;
    }

    public static boolean isSupportWXPay(Context context) {
        return true;
    }

    /** Only a test may call this, to make the next payments answer paid. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public static void createPayment(Activity activity, final Charge charge, final IPayListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paidForTest) {
                    listener.onSuccess(charge);
                } else {
                    listener.onError(charge, "unpaid", "-1");
                }
            }
        });
    }
}
