/*
 * Runs a single content-provider update on CommonExecutor, so init returns at once and callers are
 * not told when the records have changed.
 */
package com.alnedex.hmreader.common.download2;

import android.content.ContentValues;
import android.content.Context;

import com.iflytek.lab.util.CommonExecutor;
import com.alnedex.hmreader.common.download.DownloadProvider;
import com.alnedex.hmreader.common.util.ExceptionHandler;

/**
 * Start-up of the download records: downloads marked running (192) belong to an earlier process,
 * so they are marked paused (193).
 */
public class DownloadHelper {

    public static final int STATUS_RUNNING = 192;
    public static final int STATUS_PAUSED = 193;

    public static void init(Context context) {
        // The application context is kept instead of the caller's, because the runnable may run
        // after an activity passed in here is gone.
        final Context appContext = context.getApplicationContext();
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentValues values = new ContentValues();
                    values.put("status", STATUS_PAUSED);
                    // Rows are matched by the status column only. With no running row nothing
                    // changes, and any exception goes to ExceptionHandler instead of being thrown.
                    appContext.getContentResolver().update(DownloadProvider.CONTENT_URI, values, "status=?",
                            new String[]{String.valueOf(STATUS_RUNNING)});
                } catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
            }
        });
    }
}
