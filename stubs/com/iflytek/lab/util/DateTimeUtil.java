// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtil {

    /** Difference between the server's clock and this device's, set from a server response. */
    private static volatile long serverTimeOffset;

    /** Records the server's current time, e.g. from a response's Date header. */
    public static void setServerTime(long serverTime) {
        serverTimeOffset = serverTime - System.currentTimeMillis();
    }

    /** The server's current time in milliseconds, as far as it is known. */
    public static long getServerTime() {
        return System.currentTimeMillis() + serverTimeOffset;
    }

    /** "yyyy-MM-dd HH:mm:ss". */
    public static String millsToTime(long mills) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(mills));
    }

    /** "yyyy年MM月dd日". */
    public static String millsToNYR(long mills) {
        return new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(new Date(mills));
    }

    /** Parses "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" (a plain number is taken as mills); 0 when unreadable. */
    public static long timeDateToMills(String time) {
        if (time == null || time.trim().isEmpty()) {
            return 0;
        }
        time = time.trim();
        if (time.matches("\\d{10,}")) {
            return Long.parseLong(time);
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                return new SimpleDateFormat(pattern, Locale.CHINA).parse(time).getTime();
            } catch (ParseException ignored) {
            }
        }
        return 0;
    }

    /** A duration in milliseconds as "mm:ss", or "h:mm:ss" from one hour on. */
    public static String longForTime(long mills) {
        long totalSeconds = Math.max(0, mills) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = totalSeconds % 3600 / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
