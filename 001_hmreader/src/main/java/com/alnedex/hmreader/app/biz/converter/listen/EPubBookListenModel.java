/*
 * Drives listening to an EPUB book by text-to-speech, tying an EPUB reader object, the shared
 * player service and a listening screen together. The constructor picks the book file: a local
 * path, or for online books a cached copy if one exists. prepareBook must run before playback: it
 * downloads the file if needed, loads saved progress, parses and flattens the catalog and sets the
 * catalog cursor. Playback then loads a spine's text and either starts a new play queue or reuses
 * the matching active one. Player broadcasts feed onPlayProgress, which stores progress and
 * updates the highlighted catalog title. Purchase and download callbacks swap in a newly prepared
 * book file and resume play.
 */
package com.alnedex.hmreader.app.biz.converter.listen;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.iflytek.epub.model.EPubCatalog;
import com.iflytek.epub.model.EPubCatalogItem;
import com.iflytek.epub.model.EPubDTO;
import com.iflytek.epub.model.EPubError;
import com.iflytek.epub.model.StreamEPubBook;
import com.iflytek.epub.reader.xhtml.model.HMParagraph;
import com.iflytek.epub.reader.xhtml.model.HMParagraphElement;
import com.iflytek.lab.IflyApplication;
import com.iflytek.lab.bean.Range;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.DateTimeUtil;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.NumberUtils;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.BookProgress;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.IBookProgress;
import com.alnedex.hmreader.app.bean.LocalBook;
import com.alnedex.hmreader.app.biz.book.anchor.bean.VirtualResult;
import com.alnedex.hmreader.app.biz.book.catalog.ui.AudioCatalogActivity;
import com.alnedex.hmreader.app.biz.book.domain.TextChapter;
import com.alnedex.hmreader.app.biz.book.reading.presenter.ChapterPlaybackLoader;
import com.alnedex.hmreader.app.biz.book.reading.service.ChapterHelper;
import com.alnedex.hmreader.app.biz.book.reading.service.EpubChargeParser;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayQueue;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayerService;
import com.alnedex.hmreader.app.biz.book.reading.service.TtsPlaybackSource;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookListenFragment;
import com.alnedex.hmreader.app.biz.book.reading.ui.buy.BookBuyLauncher;
import com.alnedex.hmreader.app.biz.book.readstat.BookSrcInfoBuilder;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.common.url.BookUrlHelper;
import com.alnedex.hmreader.app.biz.common.ui.CellularPlayDialog;
import com.alnedex.hmreader.app.biz.converter.paragraph.ParagraphConverter;
import com.alnedex.hmreader.app.biz.converter.bookview.epub.BookReadModel;
import com.alnedex.hmreader.app.biz.shelf.ShelfManager;
import com.alnedex.hmreader.app.biz.user.bundle.UserBundleFactory;
import com.alnedex.hmreader.app.biz.user.domain.EpubChargeInfo;
import com.alnedex.hmreader.app.biz.user.domain.OrderChapterInfo;
import com.alnedex.hmreader.app.biz.user.download.task.DownloadTask2;
import com.alnedex.hmreader.app.biz.user.pay.callback.PayResultListener;
import com.alnedex.hmreader.common.epub.EPubBookFactory;
import com.alnedex.hmreader.common.storage.AudioStorage;
import com.alnedex.hmreader.common.util.PageStatistics;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * EPUB书籍的听书模型
 */

public class EPubBookListenModel extends BaseListenModel {
    /**
     * Listening screen used for progress, toasts, lyrics text and cover updates; every callback in
     * this class writes to it.
     */
    private BookListenFragment readingView;
    /**
     * Reader for the book file; replaced after a download finishes or a paid file is prepared, so
     * later calls always use the newest instance.
     */
    private StreamEPubBook epubBook;
    /**
     * Time in milliseconds of the last catalog title update; updateHighlight throttles on it, and
     * resetting it to 0 lets the next update through at once.
     */
    private long lastHighlightTime = 0;

    /**
     * Created lazily by prepareChapterDownloader and released in release().
     */
    private DownloadTask2 chapterDownloader;//书籍文件下载器
    /**
     * Created lazily by downloadChapter and released in release().
     */
    private DownloadTask2 purchaseDownloader;//付费资源下载器
    private float downloadProgress;
    /**
     * Cached catalog lookup for one spine index; rebuilt by updateCatalogCursor only when the
     * spine index changes.
     */
    private CatalogCursor catalogCursor;
    /**
     * Last catalog item shown, so the same title is not set twice in a row.
     */
    private EPubCatalogItem lastHighlightItem = null;

    /**
     * chapterIndex is 1-based; values below 1 make prepareBook load the saved progress instead.
     */
    public EPubBookListenModel(BookListenFragment readingView, IBook book, int chapterIndex, int chapterOffset) {
        super(book, chapterIndex, chapterOffset);
        Logging.d("EPubBookListenModel", "听书：EPubBookListenModel： chapterIndex: " + chapterIndex + ", chapterOffset: " + chapterOffset);
        this.readingView = readingView;
        boolean fileOk;
        boolean hasCache;
        // Type 4 books are opened from their local path and always count as cached.
        if (book.getType() == 4) {//本地书
            hasCache = true;
            epubBook = EPubBookFactory.create(((LocalBook) book).getPath());
        } else {//在线书
            // For online books the file from getBookFile(true, ...) is preferred; if it is
            // missing, the getBookFile(false, ...) path is used and flagged as not present, so
            // checkBookFile can download it later.
            File bakFile = AudioStorage.getBookFile(true, book.getBookId());
            if (bakFile.exists()) {
                hasCache = true;
                fileOk = true;
            } else {
                hasCache = false;
                bakFile = AudioStorage.getBookFile(false, book.getBookId());
                fileOk = false;
            }
            String filePath = bakFile.getAbsolutePath();
            epubBook = EPubBookFactory.create((Book) book, filePath, fileOk);
        }

        // Status 2 marks a book whose file is on hand and 1 one that still needs it; the same
        // pairing is applied again after a download completes.
        if (hasCache) {
            epubBook.setBookStatus(2);
        } else {
            epubBook.setBookStatus(1);
        }
    }

    @Override
    protected boolean isLocalOnly() {
        return false;
    }

    /**
     * Reuses one downloader across calls, detaching the old listener first so an earlier
     * attachView callback does not fire twice.
     */
    private void prepareChapterDownloader() {
        if (chapterDownloader == null) {
            chapterDownloader = new DownloadTask2((Book) mBook, 1);
        } else {
            chapterDownloader.detachView();
        }
    }

    @Override
    public void release() {
        super.release();
        if (chapterDownloader != null) {
            chapterDownloader.detachView();
            chapterDownloader = null;
        }
        if (purchaseDownloader != null) {
            purchaseDownloader.detachView();
            purchaseDownloader = null;
        }
    }

    @Override
    protected void checkBookFile(final BookReadModel.PrepareCallback callback) {
        if (epubBook.fileExists()) {
            callback.onPrepared(true);
        } else {
            prepareChapterDownloader();
            chapterDownloader.attachView(new DownloadTask2.DownloadListener() {
                @Override
                public void onNotPurchased(DownloadTask2 task) {
                    callback.onPrepared(false);
                }

                @Override
                public void onProgress(DownloadTask2 task, float progress) {
                    Logging.d("EPubBookListenModel", "下载进度：" + progress);

                    downloadProgress = progress;
                    readingView.showDownloadProgress(progress);
                }

                @Override
                public void onComplete(DownloadTask2 task, boolean hasCache) {
                    // After download, the file from getBookFile(true, ...) gives status 2; if only
                    // the getBookFile(false, ...) file exists, status 1 is used, and the reader is
                    // rebuilt on that path.
                    int status = 2;
                    File bakFile = AudioStorage.getBookFile(true, mBook.getBookId());
                    if (!bakFile.exists()) {
                        status = 1;
                        bakFile = AudioStorage.getBookFile(false, mBook.getBookId());
                    }
                    String filePath = bakFile.getAbsolutePath();
                    epubBook = EPubBookFactory.create((Book) mBook, filePath, hasCache);
                    epubBook.setBookStatus(status);

                    readingView.restoreCover();
                    callback.onPrepared(true);
                }

                @Override
                public void onError(DownloadTask2 task) {
                    readingView.restoreCover();
                    callback.onPrepared(false);
                }
            });
            // Reset before start so progress shown for this download begins at 0.
            downloadProgress = 0;
            chapterDownloader.start();
        }
    }

    @Override
    protected void setChapterOffset(int mChapterOffset) {
        this.mChapterOffset = mChapterOffset;
        if(mBook != null) {
            mBook.getProgress().setLastReadChapterOffset(this.mChapterOffset);
        }
    }

    @Override
    protected Observable<Boolean> prepareBook() {
        Logging.d("EPubBookListenModel", "听书：doPrepare： chapterIndex: "+ mChapterIndex + ", chapterOffset: "+ mChapterOffset);
        // A known 1-based chapter skips the shelf lookup and goes straight to preparing the EPUB
        // on an IO thread.
        if (mChapterIndex >= 1) {
            return epubBook.prepare().subscribeOn(Schedulers.io()).flatMap(new Function<EPubError, ObservableSource<EPubError>>() {
                @Override
                public  ObservableSource<EPubError>  apply(final EPubError error) throws Exception {
                    if (error.success()) {
                        // Catalog parsing runs synchronously here because this step is already on
                        // an IO thread; flat() must come before updateCatalogCursor, which looks
                        // items up by spine index.
                        epubBook.parseCatalogSync();
                        EPubCatalog catalog = epubBook.getCatalog();
                        if (catalog != null) {
                            catalog.flat();
                            // mChapterIndex is 1-based while spine indexes are 0-based, so chapter
                            // 1 maps to spine 0.
                            updateCatalogCursor(mChapterIndex - 1);
                        }
                    }
                    return Observable.just(error);
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).flatMap(new Function<EPubError, ObservableSource<Boolean>>() {
                @Override
                public  ObservableSource<Boolean>  apply(final EPubError error) throws Exception {
                    return Observable.just(error.success());
                }
            });
        } else {
            //先读取书籍的阅读进度
            return ShelfManager.getInstance().queryBook(mBook).flatMap(new Function<IBook, ObservableSource<EPubError>>() {
                @Override
                public  ObservableSource<EPubError>  apply(IBook book) throws Exception {
                    // With no saved progress play starts at chapter 1, offset 0; saved values are
                    // clamped so a chapter below 1 becomes 1 and a negative offset becomes 0.
                    IBookProgress progress = book.getProgress();
                    if (progress == null) {
                        mChapterIndex = 1;
                        mChapterOffset = 0;
                        Logging.d("EPubBookListenModel", "听书更新进度3：" + mChapterOffset);
                    } else {
                        mChapterIndex = progress.getLastReadChapterIndex();
                        mChapterOffset = progress.getLastReadChapterOffset();
                        if (mChapterIndex < 1) {
                            mChapterIndex = 1;
                        }
                        if (mChapterOffset < 0) {
                            mChapterOffset = 0;
                        }
                        Logging.d("EPubBookListenModel", "听书更新进度4：" + mChapterOffset);
                    }
                    // The emitted error value is not read; the next step only needs one item to
                    // move on to prepare().
                    return Observable.just(EPubError.error(0));
                }
            }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).flatMap(new Function<EPubError, ObservableSource<EPubError>>() {
                @Override
                public  ObservableSource<EPubError>  apply(EPubError error) throws Exception {
                    //再去请求epub解析
                    return epubBook.prepare();
                }
            }).subscribeOn(Schedulers.io()).flatMap(new Function<EPubError, ObservableSource<EPubError>>() {
                @Override
                public  ObservableSource<EPubError>  apply(final EPubError error) throws Exception {
                    if (error.success()) {
                        epubBook.parseCatalogSync();
                        EPubCatalog catalog = epubBook.getCatalog();
                        if (catalog != null) {
                            catalog.flat();
                            updateCatalogCursor(mChapterIndex - 1);
                        }
                    }
                    return Observable.just(error);
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).flatMap(new Function<EPubError, ObservableSource<Boolean>>() {
                        @Override
                        public  ObservableSource<Boolean>  apply(final EPubError error) throws Exception {
                            return Observable.just(error.success());
                        }
                    });
        }
    }

    /**
     * 查找与给定书籍和章节匹配的播放源
     *
     * @return 当前播放的queue，不匹配时为null
     */
    public static TtsPlaybackSource findActivePlayback(IBook book, int chapterIndex, boolean isOnlyPlaying) {
        TtsPlaybackSource result = null;
        PlayerService service = HMApp.getPlayer();
        if (service != null) {
            int status = service.getState();
            PlayQueue activeQueue = service.getPlayQueue();
            // With isOnlyPlaying false any player state qualifies; with true only states 3 and 4
            // do.
            if (!isOnlyPlaying || NumberUtils.isIn(status, 3, 4)) {
                if (activeQueue != null && activeQueue instanceof TtsPlaybackSource) {
                    result = (TtsPlaybackSource) activeQueue;
                    IBook playbookBook = result.getBook();
                    if (playbookBook == null) {
                        result = null;
                    } else if (!TextUtils.equals(playbookBook.getBookId(), book.getBookId())) {
                        result = null;
                    } else if (result.getChapterIndex() != chapterIndex - 1) {
                        result = null;
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void resumePlayback(boolean allowReload) {
        PlayerService service = HMApp.getPlayer();
        if (service != null) {
            boolean reload = findActivePlayback(mBook, mChapterIndex, true) == null && allowReload;
            updateHighlight(mChapterIndex - 1, mChapterOffset);
            loadSpineContent(mChapterIndex - 1, reload);
        }
    }

    @SuppressLint("CheckResult")
    private void loadSpineContent(final int spineIndex, final boolean reload) {
        // Parses the spine on an IO thread, turns its paragraphs into elements (an empty list when
        // parsing fails), then into plain text; a null text becomes "" before reaching showContent
        // on the main thread.
        epubBook.parseSpineContent(spineIndex)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<EPubDTO<List<HMParagraph>>, ObservableSource<? extends List<HMParagraphElement>>>() {
                    @Override
                    public ObservableSource<? extends List<HMParagraphElement>> apply(EPubDTO<List<HMParagraph>> toc) throws Exception {
                        if (toc.success()) {
                            return Observable.just(ParagraphConverter.toElements(toc.data));
                        } else {
                            return Observable.just(new ArrayList<HMParagraphElement>());
                        }
                    }
                }).subscribeOn(Schedulers.io())
                .flatMap(new Function<List<HMParagraphElement>, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(final List<HMParagraphElement> paragraphElementList) throws Exception {
                        String content = toText(paragraphElementList);
                        return Observable.just(content == null ? "" : content);
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(final String content) throws Exception {
                showContent(content, reload);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Any error in the chain leaves the screen with a failure toast and the idle play
                // icon, the same handling as onPlayError.
                readingView.showToast("播放失败");
                readingView.showPlayIconIdle();
            }
        });
    }

    private String toText(List<HMParagraphElement> paragraphElementList) {
        return ParagraphConverter.toPlainText(paragraphElementList);
    }

    /**
     * The content string is used only when an active matching source already exists; the reload
     * path loads the chapter afresh through the loader.
     */
    private void showContent(String content, boolean reload) {
        if (reload) {
            // Reload builds a new queue for the 0-based chapter and starts it at mChapterOffset
            // through the loader.
            ChapterPlaybackLoader loader = new ChapterPlaybackLoader(readingView.getActivity(), readingView);
            final PlayQueue activeQueue = ChapterHelper.createPlayQueue(mBook, mChapterIndex - 1);
            Logging.d("EPubBookListenModel", "onLoadContentResult: 听书：offset: " + mChapterOffset);
            loader.load(mBook, activeQueue, mChapterOffset);
        } else {
            // Without reload, a matching source in any player state is reused; if none matches, a
            // new queue is created and handed to the player directly.
            TtsPlaybackSource activeSource = findActivePlayback(mBook, mChapterIndex, false);
            if (activeSource == null) {
                Logging.d("EPubBookListenModel", "111");
                PlayQueue activeQueue = ChapterHelper.createPlayQueue(mBook, mChapterIndex - 1);
                PlayerService service = HMApp.getPlayer();
                if (service != null) {
                    Logging.d("EPubBookListenModel", "222");
                    service.playQueue(activeQueue);
                }
            } else {
                Logging.d("EPubBookListenModel", "444");
                // The existing source keeps playing; only the lyrics text is loaded for display.
                readingView.loadLrcForText(content, mChapterIndex);
            }
            // The reading view is attached only on the non-reload path.
            attachReadingView(readingView);
        }

        // Runs on both paths so the play button reflects the current player state.
        readingView.refreshPlayState();
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        int type = intent.getIntExtra("book.type", -1);
        String bookId = intent.getStringExtra("book.id");
        Logging.d("EPubBookListenModel", "正在播放的章节：" + mChapterIndex);

        String currBookId = mBook.getBookId();
        // Only types 3 and 4 for the same book id are handled; other intents only reach the
        // superclass.
        if ((type == 3 || type == 4)
                && TextUtils.equals(bookId, currBookId)) {
            //epub书籍
            int spineIndex = intent.getIntExtra("spine.index", -1);
            int offset = intent.getIntExtra("key.text.chapter.offset", -1);
            // A missing spine.index of -1 gives chapter 0; spine 2 gives chapter 3.
            mChapterIndex = spineIndex + 1;
            // A missing or negative offset keeps the current offset.
            if (offset >= 0) {
                mChapterOffset = offset;
            }
            Logging.d("EPubBookListenModel", "onPlayingChapterSwitched mChapterIndex =" + mChapterIndex);

            // Passes false so a matching active source is reused, or a new queue is played if none
            // matches.
            loadSpineContent(spineIndex, false);
            updateCatalogCursor(spineIndex);
        }
    }

    private void updateCatalogCursor(int spineIndex) {
        // A cursor for another spine is dropped so the next block builds one for this spine.
        if (catalogCursor != null && spineIndex != catalogCursor.spineIndex) {
            catalogCursor = null;
        }
        if (catalogCursor == null) {
            // The catalog position comes from the reader for this spine; with the same spine the
            // cached cursor is kept and no parsing repeats.
            int index = epubBook.parseCatalogIndex(spineIndex);
            catalogCursor = CatalogCursor.create(spineIndex, index);
        }
    }

    @Override
    protected void onPlayError(Throwable error) {
        readingView.showToast("播放失败");
        readingView.showPlayIconIdle();
    }

    /**
     * Statuses 1 and 2 ignore the tap. Status 4 retries the download. Otherwise player status 5
     * resumes, 4 pauses, and any other status reloads the current chapter from the saved offset.
     */
    @Override
    public void togglePlayPause() {
        int currStatus = getLoadState();
        if (currStatus == 1
                || currStatus == 2) {
            return;
        }

        if (currStatus == 4) {
            startPlayback();
        } else {
            PlayerService service = HMApp.getPlayer();
            if (service != null) {
                int status = service.getState();
                // Resume reports action 0 and pause reports action 1 before calling the service.
                if (status == 5) {
                    BookSrcInfoBuilder.reportPlayAction(readingView.getPagePath(), mBook, 0);
                    service.resume();
                } else if (status == 4) {
                    BookSrcInfoBuilder.reportPlayAction(readingView.getPagePath(), mBook, 1);
                    service.pause();
                } else {
                    loadSpineContent(mChapterIndex - 1, true);
                }
            }
        }
    }

    @Override
    public void syncOffset(int offset) {
        PlayerService service = HMApp.getPlayer();
        if (service != null) {
            PlayQueue queue = service.getPlayQueue();
            if (queue != null && queue instanceof TtsPlaybackSource) {
                TtsPlaybackSource source = (TtsPlaybackSource) queue;
                if (source.getChapterIndex() == mChapterIndex - 1) {
                    if (source.getTextLength() > 0) {
                        // Cleared so the next highlight update after the seek is not throttled.
                        lastHighlightTime = 0;
                        int realOffset = service.seekToPercent(offset);
                        if (realOffset >= 0) {
                            mChapterOffset = realOffset;
                            if (mBook != null) {
                                mBook.getProgress().setLastReadChapterOffset(mChapterOffset);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void pausePlayback() {
        PlayerService service = HMApp.getPlayer();
        if (service != null) {
            service.playNextChapter();
        }
    }

    /**
     * progress is a percentage from 0 to 100; e.g. text length 2000 at 25.0 gives offset 500,
     * which is saved to the shelf before seeking.
     */
    private void seekToProgress(float progress) {
        PlayerService service = HMApp.getPlayer();
        if (service != null) {
            PlayQueue queue = service.getPlayQueue();
            if (queue != null) {
                int totalOffset = queue.getTextLength();
                // An empty queue text would make any percentage 0, so the offset is set to 0
                // directly.
                if (totalOffset == 0) {
                    mChapterOffset = 0;
                } else {
                    mChapterOffset = (int) (totalOffset * progress / 100);
                }
                Logging.d("EPubBookListenModel", "听书更新进度5：" + mChapterOffset);
                BookProgress progressInfo = new BookProgress(mBook.getBookId(), mChapterIndex, mChapterOffset, Book.BOOK_READ_TYPE_TTS, DateTimeUtil.getServerTime());
                mBook.setProgress(progressInfo);
                // The shelf update runs without an observer; its result is not checked here.
                ShelfManager.getInstance().updateBookProgress(mBook).subscribe();
            }
            // The player's own offset for the percentage replaces the computed one when it is not
            // negative.
            int offset = service.seekToPercent(progress);
            if (offset >= 0) {
                mChapterOffset = offset;
                if (mBook != null) {
                    mBook.getProgress().setLastReadChapterOffset(mChapterOffset);
                }
            }
        }
    }

    @Override
    public void adjustSeekTime(boolean forward, long playing, long total) {
        lastHighlightTime = 0;
        if (forward) {
            BookSrcInfoBuilder.reportForward();
            if (total != 0) {
                Logging.e("devuser", ">>>调整前时间：" + playing / 1000 + "，总时长：" + total / 1000);
                // E.g. playing 60000 ms of 100000: 40000 ms remain, more than 17000, so playing
                // becomes 77000 and progress 77.0.
                if (total - playing > 17 * 1000) {
                    playing += 17 * 1000;
                } else {
                    playing = total;
                }
                float progress = playing * 100.0F / total;
                Logging.e("devuser", "<<<调整后时间：" + playing / 1000 + "，总时长：" + total / 1000 + "，进度：" + progress);
                seekToProgress(progress);
            }
        } else {
            BookSrcInfoBuilder.reportBackward();
            if (total != 0) {
                Logging.e("devuser", "<<<调整前时间：" + playing / 1000 + "，总时长：" + total / 1000);
                // E.g. playing 10000 ms is not above 17000, so playing becomes 0 and progress 0.0.
                if (playing > 17 * 1000) {
                    playing -= 17 * 1000;
                } else {
                    playing = 0;
                }
                float progress = playing * 100.0F / total;
                Logging.e("devuser", "<<<调整后时间：" + playing / 1000 + "，总时长：" + total / 1000 + "，进度：" + progress);
                seekToProgress(progress);
            }
        }
    }

    @Override
    public void openCatalog() {
        // Assumes the hosting activity is an HMBaseActivity; its log bundle is passed to the
        // catalog screen.
        HMBaseActivity activity = (HMBaseActivity) readingView.getActivity();
        AudioCatalogActivity.start(activity, mBook, activity.getLogBundle());
        BookSrcInfoBuilder.reportCatalogOpen();
    }

    private void updateHighlight(int spineIndex, int offset) {
        long now = System.currentTimeMillis();
        // Updates at most once per 1000 ms and not before the catalog cursor exists.
        if (now - lastHighlightTime < 1000 || catalogCursor == null) {
            return;
        }

        // Returns without a title change when no item matches or the item is the one already
        // shown.
        EPubCatalogItem item = catalogCursor.findItem(spineIndex, offset);
        if (item != null && item != lastHighlightItem) {
            String catalogTitle = item.text;
            readingView.setChapterNumber(catalogTitle);
            lastHighlightTime = now;
            lastHighlightItem = item;
        }
    }

    /**
     * Runs only while the player status is 5. The sentence range is taken from the start and end
     * extras, with 0 as the default. Progress is stored with spine.index + 1, which turns the
     * 0-based spine index back into the 1-based chapter number.
     */
    @Override
    public void onPlayProgress(Intent intent) {
        if (intent != null) {
            int status = getLoadState();
            if (status != 5) return;

            // A missing sentence.offset of -1 keeps the previous chapter offset.
            int sentenceOffset = intent.getIntExtra("sentence.offset", -1);
            if (sentenceOffset >= 0) {
                mChapterOffset = sentenceOffset;
                Logging.d("EPubBookListenModel", "听书更新进度1：" + mChapterOffset);
            }

            Range currentSentenceRange = new Range();
            int currSentenceStart = intent.getIntExtra("sentence.start", 0);
            int currSentenceEnd = intent.getIntExtra("sentence.end", 0);
            currentSentenceRange.setStart(currSentenceStart).setEnd(currSentenceEnd);

            int playingSpineIndex = intent.getIntExtra("spine.index", -1);
            Logging.d("EPubBookListenModel", "正在播放的spineIndex: " + playingSpineIndex);

            // The lyrics highlight uses the model's chapter, while the saved progress below uses
            // the spine index reported by the player.
            readingView.updateLrcHighlight(mChapterIndex, currentSentenceRange);
            if (playingSpineIndex >= 0) {
                BookProgress progress = new BookProgress(mBook.getBookId(), playingSpineIndex + 1,
                        mChapterOffset, Book.BOOK_READ_TYPE_TTS,
                        DateTimeUtil.getServerTime());
                mBook.setProgress(progress);
                // sentenceOffset may be -1 here when the intent had no offset.
                updateHighlight(playingSpineIndex, sentenceOffset);
            }
        }
    }

    @Override
    public View getCoverView() {
        View view;
        if (mBook.getType() == 3) {
            view = new ImageView(readingView.getActivity());
            int coverWidth = IflyApplication.getApp().getResources().getDimensionPixelSize(R.dimen.book_listen_cover_width);
            int coverHeight = IflyApplication.getApp().getResources().getDimensionPixelSize(R.dimen.book_listen_cover_height);
            String coverUrl = BookUrlHelper.getCoverUrl(coverWidth, coverHeight, mBook);
            Glide.with(readingView.getContext()).load(coverUrl).into((ImageView) view);
        } else {
            LocalBook book = (LocalBook) mBook;
            File coverFile = AudioStorage.getCoverFile(book.getPath());
            if (coverFile.exists()) {
                Uri coverUri = Uri.fromFile(coverFile);
                view = new ImageView(readingView.getActivity());
                Glide.with(readingView.getContext()).load(coverUri).into((ImageView) view);
            } else {
                // Placeholder cover showing the book name and a fixed "EPUB" label.
                view = LayoutInflater.from(readingView.getContext()).inflate(R.layout.layout_local_book_cover, null);
                TextView bookName = ((TextView) view.findViewById(R.id.local_book_name));
                TextView bookType = ((TextView) view.findViewById(R.id.local_book_type));
                bookName.setText(book.getName());
                bookType.setText("EPUB");
            }
        }
        return view;
    }

    /**
     * 购买完成后继续播放
     *
     * @param chapterNo 章节号
     */
    private void playPaidChapter(final int chapterNo) {
        // Acts only when the getBookFile(true, ...) file exists and the player queue is a TTS
        // source; otherwise nothing happens.
        final PlayerService service = HMApp.getPlayer();
        File bakFile = AudioStorage.getBookFile(true, mBook.getBookId());
        if (bakFile.exists()) {
            PlayQueue queue = service.getPlayQueue();
            if (queue != null && queue instanceof TtsPlaybackSource) {
                // The paid file is prepared as a separate reader and becomes epubBook only after
                // prepare succeeds, so a failed prepare leaves the current reader in use.
                final StreamEPubBook paidBook = EPubBookFactory.create((Book) mBook, bakFile.getAbsolutePath(), true);
                paidBook.setBookStatus(2);
                paidBook.prepare()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<EPubError>() {
                            @Override
                            public void accept(EPubError error) throws Exception {
                                if (error.success()) {
                                    epubBook = paidBook;
                                    final PlayQueue queue1 = service.getPlayQueue();
                                    // chapterNo is 1-based and the source takes a 0-based index,
                                    // so chapter 5 becomes index 4.
                                    final TtsPlaybackSource.EpubSource source = new TtsPlaybackSource.EpubSource(paidBook, chapterNo - 1);
                                    final PlayerService.PlayTask task = queue1.createTask(source);
                                    if (task != null) {
                                        VirtualResult virtualResult = service.getPlayingResult();
                                        // An offline current result plays at once; otherwise the
                                        // user confirms playing over cellular.
                                        if (virtualResult != null && virtualResult.identifierInfo.isOffline()) {
                                            service.playTask(source, task);
                                        } else {
                                            CellularPlayDialog.confirm(readingView.getContext(),
                                                    R.string.play_audio_under_cellular_title,
                                                    R.string.play_audio_under_cellular_message)
                                                    .subscribe(new Consumer<Boolean>() {
                                                        @Override
                                                        public void accept(Boolean shouldPlay) throws Exception {
                                                            if (shouldPlay) {
                                                                service.playTask(source, task);
                                                            } else {
                                                                // Declining only prepares the task without starting
                                                                // audio; an error from the dialog still plays it.
                                                                service.prepareTask(source, task);
                                                            }
                                                        }
                                                    }, new Consumer<Throwable>() {
                                                        @Override
                                                        public void accept(Throwable throwable) throws Exception {
                                                            service.playTask(source, task);
                                                        }
                                                    });
                                        }
                                    }
                                } else {
                                    readingView.showToast("播放失败");
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                readingView.showToast("播放失败");
                            }
                        });
            }
        }
    }

    /**
     * 购买章节
     *
     * @param info      价格信息
     * @param book      书对象
     * @param chapterNo 章节号
     */
    private void purchaseChapter(final EpubChargeInfo info, final Book book, final int chapterNo) {
        // On success the shelf copy is synced, then the paid file is downloaded if missing or
        // played if present; start, failure and cancel do nothing.
        PayResultListener purchaseResultListener = new PayResultListener() {
            @Override
            public void onPayStart() {

            }

            @Override
            public void onPaySuccess(TextChapter chapter, OrderChapterInfo orderInfo) {
                ShelfManager.getInstance().syncBook((IBook) book).subscribe();
                //购买成功，以播放状态进入阅读页面
                File paidBookFile = AudioStorage.getBookFile(true, mBook.getBookId());
                if (paidBookFile == null || !paidBookFile.exists()) {
                    downloadChapter(book, chapterNo);
                } else {
                    playPaidChapter(chapterNo);
                }
            }

            @Override
            public void onPayFailed(IflyException e) {

            }

            @Override
            public void onCancelled() {
            }
        };
        HMBaseActivity activity = (HMBaseActivity) readingView.getActivity();
        // The buy screen opens only for a live activity and the book this model plays; info may be
        // null when called after the downloader reports no purchase.
        if (HMBaseActivity.checkActivity(activity) && TextUtils.equals(book.getBookId(), mBook.getBookId())) {
            BookBuyLauncher.launch(activity, book, null, info, purchaseResultListener, UserBundleFactory.createBundle(activity, "8"));
            PageStatistics.logPurchase(mBook.getBookId(), "1");
        }
    }

    @Override
    public void onBookPurchased(Intent intent, final Book book, final int chapterNo) {
        // Intents for other books are ignored.
        if (TextUtils.equals(book.getBookId(), mBook.getBookId())) {
            EpubChargeInfo info = EpubChargeParser.parseChargeInfo(intent);
            if (info != null) {
                // Clearing the lyrics text before the buy screen opens.
                readingView.loadLrcForText(null, chapterNo);
                purchaseChapter(info, book, chapterNo);
            } else {
                // With no charge info the book counts as bought, so the paid file is downloaded if
                // missing or played if present.
                File paidBookFile = AudioStorage.getBookFile(true, book.getBookId());
                if (paidBookFile == null || !paidBookFile.exists()) {
                    downloadChapter(book, chapterNo);
                } else {
                    playPaidChapter(chapterNo);
                }
            }
        }
    }

    /**
     * Uses its own downloader with mode 2, reused across calls with the old listener detached
     * first.
     */
    private void downloadChapter(final Book book, final int chapterNo) {
        if (purchaseDownloader == null) {
            purchaseDownloader = new DownloadTask2((Book) mBook, 2);
        } else {
            purchaseDownloader.detachView();
        }
        purchaseDownloader.attachView(new DownloadTask2.DownloadListener() {

            @Override
            public void onNotPurchased(DownloadTask2 task) {
                // A download refused for lack of purchase opens the buy flow with no price info.
                purchaseChapter(null, book, chapterNo);
            }

            @Override
            public void onProgress(DownloadTask2 task, float progress) {
                Logging.d("EPubBookListenModel", "正在下载：" + progress);
                readingView.showDownloadProgress(progress);
            }

            @Override
            public void onComplete(DownloadTask2 task, boolean hasCache) {
                Logging.d("EPubBookListenModel", "正在下载：下载完成，调用onBuySuccess");
                readingView.restoreCover();
                // Plays the paid chapter once the file is in place; download errors only show a
                // toast.
                playPaidChapter(chapterNo);
            }

            @Override
            public void onError(DownloadTask2 task) {
                readingView.showToast("下载文件出错");
            }
        });
        purchaseDownloader.start();
    }
}
