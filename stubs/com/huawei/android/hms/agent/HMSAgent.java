// Stand-in for the Huawei HMS agent (sign-in, pay, update): no such service here; connecting fails.
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;

import com.huawei.android.hms.agent.common.handler.CheckUpdateHandler;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;

public class HMSAgent {
    /** Result code for "HMS not available". */
    public static final int NOT_AVAILABLE = -1005;

    public static boolean init(Application app) {
        return false;
    }

    public static void destroy() {
    }

    /**
     * Answers NOT_AVAILABLE at once without reaching HMS, unlike the real agent, which first tries
     * to connect.
     */
    public static void connect(Activity activity, ConnectHandler handler) {
        handler.onConnect(NOT_AVAILABLE);
    }

    public static void checkUpdate(Activity activity, CheckUpdateHandler handler) {
        handler.onResult(NOT_AVAILABLE);
    }

    public interface PayHandler {
        /** retCode 0: paid. */
        void onResult(int retCode);
    }

    /** In-app pay: no HMS here, so it answers NOT_AVAILABLE (unpaid). */
    public static void pay(String paySign, PayHandler handler) {
        handler.onResult(NOT_AVAILABLE);
    }
}
