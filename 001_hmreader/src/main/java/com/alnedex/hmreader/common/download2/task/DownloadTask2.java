/*
 * Downloads one request's URL over the shared OkHttp client on a new thread, writing to a .tmp
 * file and renaming it into place only once the whole body has arrived. start marks the URL
 * running in DownloadManagers, and the worker then marks it finished or failed. Every listener
 * call is posted to the UI thread. isFinished looks at the file on disk, while isRunning looks at
 * the recorded status.
 */
package com.alnedex.hmreader.common.download2.task;

import com.iflytek.drip.filetransfersdk.download.DownloadObserverInfo;
import com.iflytek.lab.IflyApplication;
import com.iflytek.lab.handler.Dispatch;
import com.iflytek.lab.util.Logging;
import com.alnedex.hmreader.common.download2.DownloadListener;
import com.alnedex.hmreader.common.download2.DownloadManagers;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.util.HashUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads one file with the app's HTTP client into the download folder; listeners hear about it
 * on the main thread.
 */
public class DownloadTask2 {

    private static final String TAG = "DownloadTask2";

    private final DownloadRequest request;
    private final List<DownloadListener<DownloadRequest>> listeners = new ArrayList<>();

    public DownloadTask2(DownloadRequest request) {
        this.request = request;
    }

    public String getSavePath() {
        return HashUtil.getUpgradeDir(IflyApplication.getApp()).getAbsolutePath();
    }

    /**
     * getFile joins this name to getSavePath's folder, whatever parent HashUtil gives the file.
     */
    public String getFileName() {
        return HashUtil.getUpgradeFile(IflyApplication.getApp(), request.getPath()).getName();
    }

    private File getFile() {
        return new File(getSavePath(), getFileName());
    }

    /**
     * True once the rename has succeeded, whatever DownloadManagers holds; a partial download
     * stays under the .tmp name and does not count.
     */
    public boolean isFinished() {
        return getFile().exists();
    }

    /**
     * start sets the running status before the thread begins, so a task counts as running from the
     * moment start returns.
     */
    public boolean isRunning() {
        DownloadObserverInfo info = DownloadManagers.getInstance().getObserverInfoByUrl(request.getUrl());
        return info != null && info.getStatus() == DownloadManagers.STATUS_RUNNING;
    }

    public void addListener(DownloadListener<DownloadRequest> listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void start() {
        // -1 keeps any total already recorded for the URL.
        DownloadManagers.getInstance().update(request.getUrl(), DownloadManagers.STATUS_RUNNING, -1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }, TAG).start();
    }

    private void download() {
        File target = getFile();
        // Writing to a side file means a failed or cut-off download never leaves a file at the
        // final path.
        File temp = new File(target.getPath() + ".tmp");
        Response response = null;
        try {
            response = HttpClientHolder.getInstance().getOkHttpClient()
                    .newCall(new Request.Builder().url(request.getUrl()).build()).execute();
            // A non-2xx answer becomes an exception so that the same catch cleans up and reports
            // it, e.g. with the message HTTP 404.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IllegalStateException("HTTP " + response.code());
            }
            // contentLength is -1 when the server sends no length; every percent is then 0 and
            // only one progress event is sent.
            long total = response.body().contentLength();
            InputStream in = response.body().byteStream();
            OutputStream out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            long done = 0;
            int lastPercent = -1;
            int read;
            try {
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // The percent is computed in long before the cast, e.g. 4096 of 16384 bytes
                    // gives 25. A notification is posted only when the whole percent changes, so
                    // at most 101 reach the UI.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        notifyProgress(percent);
                    }
                }
            } finally {
                // The output is closed before the rename, even when reading fails; the input
                // stream closes with the response in the outer finally.
                out.close();
            }
            // A false return from renameTo counts as a failed download, and the catch then deletes
            // the temp file.
            if (!temp.renameTo(target)) {
                throw new IllegalStateException("rename failed");
            }
            // The file's real length is recorded as the total instead of contentLength, which may
            // be -1.
            DownloadManagers.getInstance().update(request.getUrl(), DownloadManagers.STATUS_FINISHED, target.length());
            Dispatch.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    for (DownloadListener<DownloadRequest> listener : listeners) {
                        listener.onComplete(request);
                    }
                }
            });
        } catch (final Exception e) {
            Logging.e(TAG, "下载失败: " + request.getUrl(), e);
            // The partial file is deleted so that a retry starts from zero; a target that existed
            // before is left as it was.
            temp.delete();
            DownloadManagers.getInstance().update(request.getUrl(), DownloadManagers.STATUS_FAILED, -1);
            Dispatch.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    for (DownloadListener<DownloadRequest> listener : listeners) {
                        // Every failure reports code -1 with the exception's message, which may be
                        // null.
                        listener.onError(request, "-1", e.getMessage());
                    }
                }
            });
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    private void notifyProgress(final int percent) {
        Dispatch.getInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener<DownloadRequest> listener : listeners) {
                    // Status 1 is the downloading status of DownloadListener, and the whole
                    // percent is passed as a float.
                    listener.onProgress(request, 1, percent);
                }
            }
        });
    }
}
