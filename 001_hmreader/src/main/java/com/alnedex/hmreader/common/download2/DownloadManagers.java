/*
 * Keeps an in-memory map from URL to DownloadObserverInfo, filled lazily from the download records
 * on first lookup and updated by the download tasks, with all access synchronized on the
 * singleton. Only the finished status is written back, so running and failed states exist just in
 * this process's memory.
 */
package com.alnedex.hmreader.common.download2;

import android.content.ContentValues;
import android.database.Cursor;

import com.iflytek.drip.filetransfersdk.download.DownloadObserverInfo;
import com.iflytek.lab.IflyApplication;
import com.alnedex.hmreader.common.download.DownloadProvider;
import com.alnedex.hmreader.common.util.ExceptionHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * State of the downloads by URL (status 3 running, 4 finished, 5 failed). A finished download is
 * also written to the download records (DownloadProvider), so later processes know it.
 */
public class DownloadManagers {

    public static final int STATUS_RUNNING = 3;
    public static final int STATUS_FINISHED = 4;
    public static final int STATUS_FAILED = 5;

    private static DownloadManagers instance;
    /**
     * One entry per URL seen; the value is null when the records held nothing for that URL.
     */
    private final Map<String, DownloadObserverInfo> infos = new HashMap<>();

    public static synchronized DownloadManagers getInstance() {
        if (instance == null) {
            instance = new DownloadManagers();
        }
        return instance;
    }

    public synchronized DownloadObserverInfo getObserverInfoByUrl(String url) {
        if (url == null) {
            return null;
        }
        // containsKey is used instead of a null check because a URL without a record is stored as
        // null, so later lookups return null without querying the provider again.
        if (!infos.containsKey(url)) {
            infos.put(url, load(url));
        }
        return infos.get(url);
    }

    /** The recorded download of the URL, or null. */
    private static DownloadObserverInfo load(String url) {
        // Only the first row matching the uri column is read. The cursor is closed by
        // try-with-resources, and a query failure is reported and treated as no record.
        try (Cursor cursor = IflyApplication.getApp().getContentResolver().query(DownloadProvider.CONTENT_URI,
                new String[]{"status", "total"}, "uri=?", new String[]{url}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                DownloadObserverInfo info = new DownloadObserverInfo(url);
                info.setStatus(cursor.getInt(0));
                info.setTotleBytes(cursor.getLong(1));
                return info;
            }
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        return null;
    }

    public synchronized DownloadObserverInfo update(String url, int status, long totalBytes) {
        DownloadObserverInfo info = infos.get(url);
        if (info == null) {
            info = new DownloadObserverInfo(url);
            infos.put(url, info);
        }
        info.setStatus(status);
        // A negative total, which the tasks pass as -1 for running and failed, keeps the byte
        // count already known.
        if (totalBytes >= 0) {
            info.setTotleBytes(totalBytes);
        }
        // The in-memory info is already changed at this point, so lookups see the finished status
        // even when the insert below fails.
        if (status == STATUS_FINISHED) {
            ContentValues values = new ContentValues();
            values.put("uri", url);
            values.put("status", status);
            values.put("total", info.getTotleBytes());
            try {
                // replaces an earlier record of the URL
                IflyApplication.getApp().getContentResolver().insert(DownloadProvider.CONTENT_URI, values);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        }
        return info;
    }
}
