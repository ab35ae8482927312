/*
 * Fetches one book file in two steps: it first asks the server which file URL the user may have
 * for this book and type, then streams that URL with the shared OkHttp client into a .tmp file and
 * renames it to the book's storage path. running blocks a second start while either step is in
 * flight and is reset on every end path. The download step posts listener calls to the UI thread,
 * and attachView and detachView swap the listener, so a screen can leave while the download goes
 * on and results are dropped when none is attached.
 */
package com.alnedex.hmreader.app.biz.user.download.task;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.handler.Dispatch;
import com.iflytek.lab.util.Logging;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;
import com.alnedex.hmreader.common.storage.AudioStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the file of a store EPUB book. Type 1: the book file (whole if bought, otherwise the
 * free part); type 2: the paid part, which the server gives only after a purchase. The server
 * decides which file the user may have.
 */
public class DownloadTask2 {

    private static final String TAG = "DownloadTask2";
    /** Server code: the user has not bought the book. */
    public static final String CODE_NOT_PURCHASED = "8201";

    public interface DownloadListener {
        void onNotPurchased(DownloadTask2 task);

        void onProgress(DownloadTask2 task, float progress);

        /** full: the whole book file is now on disk. */
        void onComplete(DownloadTask2 task, boolean full);

        void onError(DownloadTask2 task);
    }

    /** The server's answer: where the file is and whether it is the whole book. */
    static class BookFileInfo {
        String url;
        boolean full;
    }

    private final Book book;
    private final int type;
    private DownloadListener listener;
    /**
     * True from start until one of the end paths resets it; start returns early while it is set.
     */
    private boolean running;

    public DownloadTask2(Book book, int type) {
        this.book = book;
        this.type = type;
    }

    public void attachView(DownloadListener listener) {
        this.listener = listener;
    }

    public void detachView() {
        this.listener = null;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/book/epub/file"))
                .addCommonParams(true)
                .param("bookId", book.getBookId())
                .param("type", type)
                .callback(new ActionCallback<BookFileInfo>() {
                    @Override
                    public void onResponse(BookFileInfo response) {
                        // A reply without a URL leaves nothing to download and is reported as a
                        // plain error.
                        if (response == null || response.url == null) {
                            finishWithError();
                        } else {
                            download(response);
                        }
                    }

                    @Override
                    public void onFailure(IflyException exception) {
                        // Reset before the listener runs, so a listener can call start again at
                        // once to retry.
                        running = false;
                        // Only this server code goes to onNotPurchased; a null exception or any
                        // other code is reported as onError.
                        if (exception != null && CODE_NOT_PURCHASED.equals(exception.getCode())) {
                            if (listener != null) {
                                listener.onNotPurchased(DownloadTask2.this);
                            }
                        } else if (listener != null) {
                            listener.onError(DownloadTask2.this);
                        }
                    }
                }));
    }

    private void download(final BookFileInfo info) {
        // The server's full flag picks the target path through AudioStorage.
        final File target = AudioStorage.getBookFile(info.full, book.getBookId());
        // Absolute URLs, http or https, are used as given; a relative path is resolved with
        // AppConfig.getUrl.
        String url = info.url.startsWith("http") ? info.url : AppConfig.getUrl(info.url);
        Request request = new Request.Builder().url(url).build();
        // enqueue runs the callback on an OkHttp worker thread, so everything the listener sees
        // below is posted through Dispatch.
        HttpClientHolder.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logging.e(TAG, "下载失败 " + info.url, e);
                finishWithError();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Writing to a sibling .tmp file and renaming at the end keeps a half-written file
                // from sitting at the target path.
                File tmp = new File(target.getPath() + ".tmp");
                try {
                    // A non-2xx status goes to the same catch as read and write errors.
                    if (!response.isSuccessful() || response.body() == null) {
                        throw new IOException("http " + response.code());
                    }
                    // The book's folder may not exist yet on the first download.
                    target.getParentFile().mkdirs();
                    // OkHttp gives -1 when the length is unknown; progress is then not posted.
                    long total = response.body().contentLength();
                    InputStream in = response.body().byteStream();
                    OutputStream out = new FileOutputStream(tmp);
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        if (total > 0) {
                            // Percent from 0 to 100: 4096 of 16384 bytes gives 25.0; one post per
                            // buffer read of up to 8192 bytes.
                            postProgress(done * 100f / total);
                        }
                    }
                    out.close();
                    // renameTo returns false instead of throwing, so the failure is turned into an
                    // IOException to reach the cleanup.
                    if (!tmp.renameTo(target)) {
                        throw new IOException("rename " + target);
                    }
                    // onComplete is posted only after the rename, so the listener can open the
                    // file at once.
                    Dispatch.getInstance().postByUIThread(new Runnable() {
                        @Override
                        public void run() {
                            running = false;
                            if (listener != null) {
                                listener.onComplete(DownloadTask2.this, info.full);
                            }
                        }
                    });
                } catch (IOException e) {
                    Logging.e(TAG, "保存失败 " + target, e);
                    // Drops the partial download; the next attempt starts from zero.
                    tmp.delete();
                    finishWithError();
                } finally {
                    // Closes the response on every path, errors included.
                    response.close();
                }
            }
        });
    }

    private void postProgress(final float progress) {
        Dispatch.getInstance().postByUIThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onProgress(DownloadTask2.this, progress);
                }
            }
        });
    }

    /**
     * Shared end for server, network and disk errors; running is reset on the UI thread before the
     * listener hears of it.
     */
    private void finishWithError() {
        Dispatch.getInstance().postByUIThread(new Runnable() {
            @Override
            public void run() {
                running = false;
                if (listener != null) {
                    listener.onError(DownloadTask2.this);
                }
            }
        });
    }
}
