// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.util;

import java.math.BigDecimal;

public class NumberUtils {

    /** True when value equals one of the candidates. */
    public static boolean isIn(int value, int... candidates) {
        if (candidates == null) {
            return false;
        }
        for (int c : candidates) {
            if (c == value) {
                return true;
            }
        }
        return false;
    }

    public static int parseInt(String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long parseLong(String s, long defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** 0 when s is not a number. */
    public static float parseFloat(String s) {
        if (s == null) {
            return 0f;
        }
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public static BigDecimal parseBigDecimal(String s, BigDecimal defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Sum of the values. */
    public static float plus(float... values) {
        float sum = 0;
        if (values != null) {
            for (float v : values) {
                sum += v;
            }
        }
        return sum;
    }
}
