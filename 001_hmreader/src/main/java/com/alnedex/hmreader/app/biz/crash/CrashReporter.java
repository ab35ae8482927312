/*
 * Installs one process-wide default uncaught-exception handler that writes each crash to a file
 * and then passes it on. Channel and user id are set on the shared instance before or after
 * install and are read only when a crash happens. init must run for the file to be known, and
 * later calls only point the file at the given context's files directory again.
 */
package com.alnedex.hmreader.app.biz.crash;

import android.content.Context;

import com.iflytek.lab.util.Logging;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records uncaught crashes: each one is appended, with the channel and user id, to
 * files/crash.log, then handed on to the previous handler. No crash service is contacted.
 */
public class CrashReporter {

    private static final String TAG = "CrashReporter";
    private static final CrashReporter INSTANCE = new CrashReporter();

    private String channel;
    private String userId;
    private File logFile;
    private boolean installed;

    private CrashReporter() {
    }

    public static CrashReporter getInstance() {
        return INSTANCE;
    }

    public CrashReporter setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public CrashReporter setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    /**
     * Sets the file on every call but wraps the handler only once. It is synchronized so that two
     * threads cannot both install it.
     */
    public synchronized void init(Context context) {
        logFile = new File(context.getFilesDir(), "crash.log");
        if (installed) {
            return;
        }
        installed = true;
        // The handler installed before this one is kept and called afterwards, so the system's
        // usual crash handling still happens.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                record(thread, throwable);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }

    private void record(Thread thread, Throwable throwable) {
        Logging.e(TAG, "崩溃：thread=" + thread.getName(), throwable);
        // A crash before init is only logged.
        if (logFile == null) {
            return;
        }
        try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            writer.println(time + " channel=" + channel + " user=" + userId + " thread=" + thread.getName());
            throwable.printStackTrace(writer);
        } catch (Exception e) {
            Logging.e(TAG, "写入崩溃日志失败", e);
        }
    }
}
