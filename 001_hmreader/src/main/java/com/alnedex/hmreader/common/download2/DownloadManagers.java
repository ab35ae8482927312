package com.alnedex.hmreader.common.download2;

import com.iflytek.drip.filetransfersdk.download.DownloadObserverInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * State of the downloads of this process, by URL (status 3 running, 4 finished, 5 failed).
 */
public class DownloadManagers {

    public static final int STATUS_RUNNING = 3;
    public static final int STATUS_FINISHED = 4;
    public static final int STATUS_FAILED = 5;

    private static final DownloadManagers INSTANCE = new DownloadManagers();
    private final Map<String, DownloadObserverInfo> infos = new HashMap<>();

    public static DownloadManagers getInstance() {
        return INSTANCE;
    }

    public synchronized DownloadObserverInfo getObserverInfoByUrl(String url) {
        return url == null ? null : infos.get(url);
    }

    public synchronized DownloadObserverInfo update(String url, int status, long totalBytes) {
        DownloadObserverInfo info = infos.get(url);
        if (info == null) {
            info = new DownloadObserverInfo(url);
            infos.put(url, info);
        }
        info.setStatus(status);
        if (totalBytes >= 0) {
            info.setTotleBytes(totalBytes);
        }
        return info;
    }
}
