/*
 * Downloads each anchor's offline resource once and shares that one transfer among every listener
 * that asks for it. trackDownload keeps a listener list per anchor id, and only the caller that
 * creates the list starts the worker. The presence of that entry is also what isDownloading
 * reports. The worker runs on CommonExecutor, streams the body into a ".tmp" sibling file and
 * renames it onto the final file. It reports progress and the outcome through mainHandler.
 * postFinished removes the id's entry, so a later trackDownload starts a fresh transfer.
 */
package com.alnedex.hmreader.app.biz.book.anchor.download;

import android.os.Handler;
import android.os.Looper;

import com.iflytek.lab.IflyApplication;
import com.iflytek.lab.util.CommonExecutor;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.biz.book.anchor.bean.VirtualResult;
import com.alnedex.hmreader.app.biz.book.domain.VirtualAnchor;
import com.alnedex.hmreader.app.biz.config.ConfigManager;
import com.alnedex.hmreader.common.download2.DownloadListener;
import com.alnedex.hmreader.common.net.HttpClientHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the offline voice resources of anchors (files/anchors/&lt;id&gt;.res) and tells the
 * pages that track a download how it goes, on the main thread.
 */
public class AnchorDownloadManager {

    private static final String TAG = "AnchorDownload";
    /**
     * Status passed to onProgress while the resource is downloading.
     */
    public static final int STATUS_DOWNLOADING = 1;

    private static AnchorDownloadManager instance;

    /**
     * Maps an anchor id to the listeners following its running download. An entry lives from
     * trackDownload until the posted finish removes it, even as an empty list when the download
     * was started with a null listener.
     */
    private final Map<String, List<DownloadListener<VirtualResult>>> listeners = new HashMap<>();
    /**
     * Every listener call is posted here, so listeners always run on the main looper even though
     * the transfer runs on a background thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized AnchorDownloadManager getInstance() {
        if (instance == null) {
            instance = new AnchorDownloadManager();
        }
        return instance;
    }

    /**
     * The path is filesDir/anchors/<id>.res. It exists only after a complete download, because the
     * worker writes to a ".tmp" file and renames it at the end.
     */
    public File getResourceFile(VirtualAnchor anchor) {
        return new File(new File(IflyApplication.getApp().getFilesDir(), "anchors"), anchor.id + ".res");
    }

    public boolean isDownloaded(VirtualAnchor anchor) {
        return anchor != null && getResourceFile(anchor).exists();
    }

    /**
     * Turns true inside trackDownload and false only when the posted finish runs on the main
     * thread. It says nothing about whether the file exists.
     */
    public boolean isDownloading(VirtualAnchor anchor) {
        return anchor != null && listeners.containsKey(anchor.id);
    }

    /**
     * Follows the download of the result's offline voice, starting it if needed; a listener
     * already following it is not added twice.
     */
    public void trackDownload(VirtualResult result, DownloadListener<VirtualResult> listener) {
        if (result == null || result.virtualAnchor == null) {
            return;
        }
        // When the file is already there, the listener is answered synchronously and no entry is
        // made, so isDownloading stays false.
        if (result.isDownloaded()) {
            if (listener != null) {
                listener.onComplete(result);
            }
            return;
        }
        String id = result.virtualAnchor.id;
        List<DownloadListener<VirtualResult>> tracking = listeners.get(id);
        // Any list that is present, even an empty one, means a worker is already running for this
        // id, so this call only joins it.
        boolean running = tracking != null;
        if (!running) {
            tracking = new ArrayList<>();
            listeners.put(id, tracking);
        }
        // contains uses equals, so tracking the same listener twice still gives it one onComplete.
        if (listener != null && !tracking.contains(listener)) {
            tracking.add(listener);
        }
        if (!running) {
            start(result);
        }
    }

    private void start(final VirtualResult result) {
        final VirtualAnchor anchor = result.virtualAnchor;
        // The URL is resolved on the calling thread. A blank URL is only reported from the worker,
        // as a failure delivered through postFinished.
        final String url = ConfigManager.resolveUrl(anchor.offlineResUrl);
        Logging.d(TAG, "开始下载离线主播资源：" + anchor.name + "，" + url);
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File target = getResourceFile(anchor);
                // Writing to a sibling temp file means a partial or failed transfer never makes
                // isDownloaded true.
                File temp = new File(target.getPath() + ".tmp");
                try {
                    if (StringUtils.isBlank(url)) {
                        throw new IllegalStateException("没有离线资源地址");
                    }
                    // Creates files/anchors on first use. When the folder already exists, the
                    // ignored false return does no harm.
                    target.getParentFile().mkdirs();
                    Response response = HttpClientHolder.getInstance().getOkHttpClient()
                            .newCall(new Request.Builder().url(url).build()).execute();
                    ResponseBody body = response.body();
                    // On a non-2xx status or a missing body, the response is closed here, because
                    // the try/finally that closes it later has not been entered yet.
                    if (!response.isSuccessful() || body == null) {
                        response.close();
                        throw new IllegalStateException("下载失败：" + response.code());
                    }
                    // contentLength is -1 when the server sends no length. The total > 0 test
                    // below then keeps the percent at 0 for the whole transfer.
                    long total = body.contentLength();
                    long done = 0;
                    // Starting at -1 makes the first chunk always post a progress update, even
                    // when it rounds to 0%.
                    int lastPercent = -1;
                    InputStream in = body.byteStream();
                    OutputStream out = new FileOutputStream(temp);
                    try {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            // For example, 4,096 of 409,600 bytes gives 409,600 / 409,600 = 1. The
                            // product is computed in long, so large files do not overflow int.
                            int percent = total > 0 ? (int) (done * 100 / total) : 0;
                            // A post is sent only when the whole percent changes, so about 101
                            // posts reach the main thread instead of one for every 8 KiB buffer.
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                postProgress(result, percent);
                            }
                        }
                    } finally {
                        // The file is closed before the rename below. Closing the response also
                        // releases the body's input stream.
                        out.close();
                        response.close();
                    }
                    // renameTo reports failure by returning false rather than throwing. That case
                    // is turned into an exception so listeners receive onError.
                    if (!temp.renameTo(target)) {
                        throw new IllegalStateException("保存失败");
                    }
                    // Success is posted only after the rename, so an onComplete listener that
                    // checks isDownloaded sees true.
                    postFinished(result, null);
                } catch (Exception e) {
                    Logging.e(TAG, "离线主播资源下载失败：" + e.getMessage());
                    // Removes any partial temp file. The file may not exist if the failure
                    // happened before it was opened.
                    temp.delete();
                    postFinished(result, e.getMessage());
                }
            }
        });
    }

    /**
     * The percent arrives as a whole number widened to float, which is the type onProgress
     * expects.
     */
    private void postProgress(final VirtualResult result, final float percent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<DownloadListener<VirtualResult>> tracking = listeners.get(result.virtualAnchor.id);
                if (tracking != null) {
                    // Iterates over a copy, so a listener that tracks this anchor again during its
                    // callback cannot modify the list being looped over.
                    for (DownloadListener<VirtualResult> listener : new ArrayList<>(tracking)) {
                        listener.onProgress(result, STATUS_DOWNLOADING, percent);
                    }
                }
            }
        });
    }

    private void postFinished(final VirtualResult result, final String error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Removing the entry before notifying ends isDownloading. A trackDownload made
                // from inside a callback therefore starts a new download instead of joining the
                // finished one.
                List<DownloadListener<VirtualResult>> tracking = listeners.remove(result.virtualAnchor.id);
                if (tracking == null) {
                    return;
                }
                for (DownloadListener<VirtualResult> listener : tracking) {
                    if (error == null) {
                        listener.onComplete(result);
                    } else {
                        // The error code is always "-1". The text is the exception's message,
                        // which can be null.
                        listener.onError(result, "-1", error);
                    }
                }
            }
        });
    }
}
