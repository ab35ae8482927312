package com.alnedex.hmreader.app.biz.converter.listen;

import android.content.Intent;
import android.view.View;

import com.iflytek.lab.util.Logging;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.book.anchor.bean.VirtualResult;
import com.alnedex.hmreader.app.biz.book.reading.bean.HMTextStreamLineWrapper;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayerService;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookListenFragment;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.converter.bookview.epub.BookReadModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * What the listen page drives for one book: getting the book ready (its file, then its text), then
 * steering the shared player. Load states: 0 none, 1 checking the book file, 2 preparing,
 * 4 failed, 5 ready.
 */
public abstract class BaseListenModel {

    private static final String TAG = "BaseListenModel";

    protected IBook mBook;
    /**
     * 1-based chapter number (-1 for web books) and the offset spoken last in it.
     */
    protected int mChapterIndex;
    protected int mChapterOffset;

    private int loadState = 0;
    private boolean autoPlay = true;
    private Disposable prepareDisposable;

    protected BaseListenModel(IBook book, int chapterIndex, int chapterOffset) {
        this.mBook = book;
        this.mChapterIndex = chapterIndex;
        this.mChapterOffset = chapterOffset;
    }

    /**
     * Whether playback starts once the book is ready; this starts getting it ready.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        startPlayback();
    }

    /**
     * Gets the book ready again from the start: file, text, then playback.
     */
    public void startPlayback() {
        dispose();
        Logging.d(TAG, "startPlayback: local=" + isLocalOnly() + ", autoPlay=" + autoPlay);
        loadState = 1;
        checkBookFile(new BookReadModel.PrepareCallback() {
            @Override
            public void onPrepared(boolean isReady) {
                if (loadState != 1) {
                    return;
                }
                if (isReady) {
                    prepare();
                } else {
                    loadState = 4;
                    onPlayError(new IllegalStateException("book file not ready"));
                }
            }
        });
    }

    private void prepare() {
        loadState = 2;
        Observable<Boolean> observable = prepareBook();
        prepareDisposable = observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean success) throws Exception {
                if (success) {
                    loadState = 5;
                    resumePlayback(autoPlay);
                } else {
                    loadState = 4;
                    onPlayError(new IllegalStateException("prepare failed"));
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logging.e(TAG, "prepare failed", throwable);
                loadState = 4;
                onPlayError(throwable);
            }
        });
    }

    private void dispose() {
        if (prepareDisposable != null) {
            prepareDisposable.dispose();
            prepareDisposable = null;
        }
    }

    public int getLoadState() {
        return loadState;
    }

    public void release() {
        dispose();
        loadState = 0;
    }

    /**
     * Tells whether the book needs nothing from the network.
     */
    protected boolean isLocalOnly() {
        return false;
    }

    /**
     * Makes sure the book file is there; answers through the callback.
     */
    protected void checkBookFile(BookReadModel.PrepareCallback callback) {
        callback.onPrepared(true);
    }

    protected void setChapterOffset(int chapterOffset) {
        this.mChapterOffset = chapterOffset;
    }

    /**
     * Emits whether the book's text can be played.
     */
    protected abstract Observable<Boolean> prepareBook();

    /**
     * The book is ready; allowReload lets the model (re)start the player on this chapter.
     */
    protected abstract void resumePlayback(boolean allowReload);

    protected abstract void onPlayError(Throwable error);

    public abstract void togglePlayPause();

    /**
     * The progress bar was moved to progress (0..100).
     */
    public abstract void syncOffset(int progress);

    /**
     * The next-chapter button: the player goes on to the next chapter.
     */
    public abstract void pausePlayback();

    /**
     * The skip buttons: forward or back from playing (ms) in a chapter of total ms.
     */
    public abstract void adjustSeekTime(boolean forward, long playing, long total);

    /**
     * The player spoke another sentence (action.progress.sentence).
     */
    public abstract void onPlayProgress(Intent intent);

    public abstract View getCoverView();

    /**
     * The player moved to another chapter (action.play.chapter).
     */
    public void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        int offset = intent.getIntExtra("key.text.chapter.offset", -1);
        if (offset >= 0) {
            setChapterOffset(offset);
        }
    }

    public void openCatalog() {
    }

    /**
     * The listen page shows this book's playback: the player reports to it from now on.
     */
    protected void attachReadingView(BookListenFragment view) {
        PlayerService player = HMApp.getPlayer();
        if (player != null && view != null && player.getPlayQueue() != null) {
            view.setCurrentChapter(player.getCurrentChapter(), view.getPagePath());
            view.updateDuration(player.getPlayQueue().getTextLength(), player.getPlaySpeed(), "attach");
        }
    }

    /**
     * Speaks on with another voice from the sentence being spoken.
     */
    public void changeAnchor(VirtualResult result) {
        PlayerService player = HMApp.getPlayer();
        if (player == null || result == null) {
            return;
        }
        player.setPlayingResult(result);
        if (player.isPlaying()) {
            player.seekTo(mChapterOffset, true);
        }
    }

    /**
     * A lyric line was tapped: the player speaks from that line.
     */
    public void playLrcLine(BookListenFragment fragment, int position) {
        HMTextStreamLineWrapper line = fragment == null ? null : fragment.getLrcLine(position);
        PlayerService player = HMApp.getPlayer();
        if (line == null || player == null || player.getPlayQueue() == null) {
            return;
        }
        mChapterOffset = line.mLine.startOffset;
        player.seekTo(mChapterOffset, true);
    }

    /**
     * A purchase finished on the buy page; only models of books sold as files act on it.
     */
    public void onBookPurchased(Intent intent, Book book, int chapterNo) {
    }
}
