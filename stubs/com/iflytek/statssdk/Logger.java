// Stand-in for the maker's statistics SDK: no stats server here; it keeps its settings and hands the app a local uid.
package com.iflytek.statssdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.statssdk.interfaces.IStatsDataInterface;

import java.util.UUID;

public class Logger {
    private static boolean debugable;
    private static String uid;

    public static void setDebugable(boolean debug) {
        debugable = debug;
    }

    public static String getUid() {
        return uid;
    }

    /** Makes (once) and keeps a uid for this install, then reports it and the end of init on the main thread. */
    public static void init(Context context, final IStatsDataInterface dataInterface) {
        SharedPreferences prefs = context.getSharedPreferences("stats_sdk", Context.MODE_PRIVATE);
        String saved = prefs.getString("uid", null);
        if (saved == null) {
            saved = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("uid", saved).apply();
        }
        final String newUid = saved;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                uid = newUid;
                dataInterface.onUid(newUid);
                dataInterface.onLoggerInitCompleted();
            }
        });
    }
}
