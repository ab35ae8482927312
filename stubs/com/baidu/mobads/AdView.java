// Stand-in for the Baidu ad SDK's AdView: it only keeps the app id that the app registers.
package com.baidu.mobads;

import android.content.Context;

public class AdView {
    private static String appSid;

    public static void setAppSid(Context context, String sid) {
        appSid = sid;
    }
}
