// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.util;

import android.content.Context;
import android.os.Build;

import com.iflytek.lab.bean.Boolean3;
import com.iflytek.lab.bean.IntPair;

import java.lang.reflect.Method;

/** Screen notches (cut-outs) of Huawei and Oppo phones, read the way those makers document. */
public class ScreenCompat {

    /** Oppo documents a fixed notch of 324 x 80 px. */
    private static final IntPair OPPO_NOTCH = new IntPair(324, 80);

    public static boolean hasNotchInScreenForHuawei(Context context) {
        if (!"HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) && !"HONOR".equalsIgnoreCase(Build.MANUFACTURER)) {
            return false;
        }
        Object result = callHwNotchSizeUtil(context, "hasNotchInScreen");
        return result instanceof Boolean && (Boolean) result;
    }

    /** The Huawei notch's height in px; 0 without one. */
    public static int getNotchHeightForHuawei(Context context) {
        Object result = callHwNotchSizeUtil(context, "getNotchSize");
        if (result instanceof int[] && ((int[]) result).length > 1) {
            return ((int[]) result)[1];
        }
        return 0;
    }

    public static Boolean3 hasNotchOppo(Context context) {
        if (context == null) {
            return Boolean3.UNKNOWN;
        }
        try {
            return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism")
                    ? Boolean3.TRUE : Boolean3.FALSE;
        } catch (Exception e) {
            return Boolean3.UNKNOWN;
        }
    }

    /** Width and height of the Oppo notch; null without one. */
    public static IntPair getNotchSizeOppo(Context context) {
        return hasNotchOppo(context) == Boolean3.TRUE ? new IntPair(OPPO_NOTCH.first, OPPO_NOTCH.second) : null;
    }

    /** The notch height of whichever maker's notch the phone has; 0 without one. */
    public static int getNotchHeight(Context context) {
        if (hasNotchInScreenForHuawei(context)) {
            return getNotchHeightForHuawei(context);
        }
        IntPair oppo = getNotchSizeOppo(context);
        return oppo != null ? oppo.second : 0;
    }

    private static Object callHwNotchSizeUtil(Context context, String method) {
        try {
            Class<?> c = context.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method m = c.getMethod(method);
            return m.invoke(c);
        } catch (Throwable t) {
            return null;
        }
    }
}
