// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.util;

import com.iflytek.lab.IflyApplication;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Logs to logcat and appends the line to a log file in the app's files folder. */
public class FileLogger {

    private static final FileLogger INSTANCE = new FileLogger();

    public static FileLogger getInstance() {
        return INSTANCE;
    }

    public synchronized void d(String tag, String msg) {
        Logging.d(tag, msg);
        if (IflyApplication.getApp() == null) {
            return;
        }
        File file = new File(IflyApplication.getApp().getFilesDir(), "ifly_log.txt");
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter w = new FileWriter(file, true)) {
            w.write(time + " " + tag + ": " + msg + "\n");
        } catch (Exception ignored) {
        }
    }
}
