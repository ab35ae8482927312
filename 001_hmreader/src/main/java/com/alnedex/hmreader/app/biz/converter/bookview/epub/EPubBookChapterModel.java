/*
 * Drives paged reading of an EPUB book. It keeps the reading position as a zero-based chapter
 * (spine) index, a page index and a character offset. It cuts chapters into pages on a background
 * thread and returns renderer factories for the previous, current and next page to the reader
 * view. Cut pages live in a per-chapter cache that is pruned to chapters near the current one, and
 * chapters whose cut fails are tracked so an error page can be shown. Flips, jumps and player
 * intents all move the position and save progress, and after a short delay they may realign the
 * TTS player through a handler. Chapter numbers passed in and out of the class are one-based, so
 * the code adds or subtracts one at each of those boundaries.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.epub;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.epub.bean.EPubPage;
import com.iflytek.epub.bean.EPubPageItem;
import com.iflytek.epub.bean.IntTriple;
import com.iflytek.epub.model.EPubCatalog;
import com.iflytek.epub.model.EPubCatalogItem;
import com.iflytek.epub.model.EPubDTO;
import com.iflytek.epub.model.EPubError;
import com.iflytek.epub.model.StreamEPubBook;
import com.iflytek.epub.reader.xhtml.model.HMHyperlink;
import com.iflytek.epub.reader.xhtml.model.HMImageDecoder;
import com.iflytek.epub.reader.xhtml.model.HMLink;
import com.iflytek.epub.reader.xhtml.model.HMPlainTextElement;
import com.iflytek.epub.utils.DefaultImageDecoder;
import com.iflytek.epub.utils.EPubUtils;
import com.iflytek.epub.utils.StreamEPubPageCutter;
import com.iflytek.lab.bean.Boolean3;
import com.iflytek.lab.bean.IntPair;
import com.iflytek.lab.bean.Pair;
import com.iflytek.lab.bean.Range;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.CommonUtils;
import com.iflytek.lab.util.DateTimeUtil;
import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.NumberUtils;
import com.iflytek.lab.util.ScreenCompat;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.util.rx.RxUtils;
import com.iflytek.lab.widget.bookview.PageRenderer;
import com.iflytek.lab.widget.bookview.canvas.HMTextPaint;
import com.alnedex.hmreader.app.base.BackEventHandler;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.BookProgress;
import com.alnedex.hmreader.app.bean.Bookmark;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.IChapter;
import com.alnedex.hmreader.app.bean.LocalBook;
import com.alnedex.hmreader.app.biz.book.catalog.bookmark.data.BookmarkManager;
import com.alnedex.hmreader.app.biz.book.domain.BookRecommendation;
import com.alnedex.hmreader.app.biz.book.domain.Font;
import com.alnedex.hmreader.app.biz.book.domain.TextChapter;
import com.alnedex.hmreader.app.biz.book.reading.grep.TextGrepPresenter;
import com.alnedex.hmreader.app.biz.book.reading.grep.TextGrepPresenterImpl;
import com.alnedex.hmreader.app.biz.book.reading.grep.callback.TextGrepCallback;
import com.alnedex.hmreader.app.biz.book.reading.service.ChapterHelper;
import com.alnedex.hmreader.app.biz.book.reading.service.EpubChargeParser;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayQueue;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayerService;
import com.alnedex.hmreader.app.biz.book.reading.service.TtsPlaybackSource;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadFragment;
import com.alnedex.hmreader.app.biz.book.reading.ui.ErrorCorrectionActivity;
import com.alnedex.hmreader.app.biz.book.reading.ui.ImagePreviewDialog;
import com.alnedex.hmreader.app.biz.book.reading.ui.shelf.ReadBookView;
import com.alnedex.hmreader.app.biz.book.readstat.BookReadStat;
import com.alnedex.hmreader.app.biz.book.readstat.ReadListenReporter;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.config.BookConfigStore;
import com.alnedex.hmreader.app.biz.config.ReadConfig;
import com.alnedex.hmreader.app.biz.converter.bookview.controller.BookViewController;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.BookPageRenderer;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.PageRendererFactory;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.page.EPubPageRenderer;
import com.alnedex.hmreader.app.biz.converter.listen.EPubBookListenModel;
import com.alnedex.hmreader.app.biz.shelf.ShelfManager;
import com.alnedex.hmreader.app.biz.user.callback.PurchaseCallback;
import com.alnedex.hmreader.app.biz.user.domain.EpubChargeInfo;
import com.alnedex.hmreader.app.biz.user.domain.OrderChapterInfo;
import com.alnedex.hmreader.app.biz.user.download.task.DownloadTask2;
import com.alnedex.hmreader.app.biz.user.pay.ui.dialog.EpubPurchaseDialog;
import com.alnedex.hmreader.app.biz.user.pay.epub.dialog.presenter.ChargePresenter;
import com.alnedex.hmreader.app.biz.user.pay.callback.PayResultListener;
import com.alnedex.hmreader.common.epub.EPubBookFactory;
import com.alnedex.hmreader.common.storage.AudioStorage;
import com.alnedex.hmreader.common.util.ExceptionHandler;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * EPub 书籍阅读的数据模型
 */
public class EPubBookChapterModel extends BookReadModel implements BookViewController {

    private static final String TAG = "EPubBookChapterModel";
    /**
     * 分割过程的版本号。当修改分割设置时，需要递增一次
     */
    private int cutVersion = 0;
    /**
     * Message sent by startUserFlipTimer 800 ms after a flip. PageHandler answers it with
     * tryPlayPosition(true). Each new flip removes the pending message first, so a burst of flips
     * produces only one player realignment, after the last flip.
     */
    private static final int MSG_PUT_PLAY_POSITION = 0x01;
    private static HMImageDecoder sImageDecoder = null;
    /**
     * The previous-side and next-side downloaders are created only for books of type 3, in
     * initBook, and they share one listener. onNotPurchased tells the two apart by comparing the
     * calling task with prevDownloader. The whole-book task below is created lazily by
     * resetFullDownloader.
     */
    private DownloadTask2 prevDownloader;
    private DownloadTask2 nextDownloader;
    private DownloadTask2 fullDownloader;
    /**
     * Catalog entry picked while the scrub bar is dragged, by the four-argument setTextSize. The
     * one-argument setTextSize jumps to it and clears it, so a second confirm without a new drag
     * does nothing.
     */
    private EPubCatalogItem scrubCatalogItem;
    private ChargePresenter chargePresenter;
    /**
     * While this is non-null, getChapterPages reports every chapter as uncut, the search presenter
     * is not created, and needsDownload answers true for a book whose whole file is stored. It is
     * cleared by a successful purchase, by loadCachedBook and by changeBook.
     */
    private EpubChargeInfo chargeInfo;
    /**
     * Replaced in initBook, in the whole-book download's onComplete and in loadCachedBook. Any
     * cutter or lookup must therefore read this field at the time it is used, not hold an older
     * instance.
     */
    private StreamEPubBook book2;
    /**
     * Set to 1 by a forward flip and to 2 by a backward flip. When the current chapter finishes
     * cutting while pageIndex is already non-negative, preloadChapter uses it to land on the first
     * page or on the last page.
     */
    private int flipDirection = 1;
    private PageHandler handler;
    /**
     * 当前的章节/偏移索引
     */
    private int chapterIndex = 0;
    /**
     * Character offset of the reading position inside the current chapter. Whenever pageIndex is
     * negative, the page is found from this offset as soon as the chapter's pages exist.
     */
    private int charOffset = 0;
    /**
     * A value of -1 means the page is not known yet and must be resolved from charOffset. A value
     * of -2 is set when flipping back into an uncut chapter and means the last page once that
     * chapter has been cut.
     */
    private int pageIndex = -1;
    private ReadBookView pageView;
    /**
     * Keyed by zero-based chapter index. Only the first page of each list carries the cut version
     * in mTag, which getCachedPages compares with cutVersion.
     */
    private ConcurrentHashMap<Integer, List<EPubPage>> pageCache = new ConcurrentHashMap<>();
    /**
     * Zero-based indexes of chapters whose cut threw an error. The page-node methods show an error
     * renderer for these chapters, and a later successful cut removes them again.
     */
    private Set<Integer> failedChapters = new ConcurrentSkipListSet<>();

    /**
     * Only LOAD_STATE_NORMAL lets loadChapter start a download or purchase. The other states only
     * choose a renderer in createRendererForChapter. Flipping is allowed only in NORMAL or
     * BLOCKED.
     */
    private static final int LOAD_STATE_NORMAL = 1;
    private static final int LOAD_STATE_DOWNLOADING = 2;
    private static final int LOAD_STATE_PAYING = 3;
    private static final int LOAD_STATE_FULL_DOWNLOADING = 4;

    private static final int LOAD_STATE_BLOCKED = 5;
    private int loadState = LOAD_STATE_NORMAL;
    /**
     * 用户是否正在翻页
     */
    private boolean isUserFlipping = false;

    /**
     * One-based chapter reported by the last player intent, or -1 when there is none. Together
     * with playingRange it is read through getPlayingRange to draw the highlight.
     */
    private int playingChapter = -1;
    private Range playingRange = null;
    /**
     * Returned by prepareImpl. It is reset to 0 whenever a download starts and updated by the
     * download listeners' onProgress.
     */
    private float downloadProgress = 0;
    private boolean autoOpenPending = false;
    /**
     * Set to 1 by setPrepareCallback and to 2 by createLoadObservable. When getBookState() returns
     * 4, a value of 2 selects the loading renderer instead of the normal one.
     */
    private int loadMode = 0;
    /**
     * One monitor per spine item, built by initChapterCache. Cuts of different chapters can
     * therefore run in parallel, while two cuts of the same chapter are serialized.
     */
    private List<Object> chapterLocks;

    /**
     * Handed to every DefaultImageDecoder built by createPageCutter. release recycles each bitmap
     * still reachable through its weak reference and then empties the map.
     */
    private Map<String, WeakReference<Bitmap>> bitmapCache = new ConcurrentHashMap<>();

    /**
     * initBook runs first so that book2 and the downloaders exist before anything can call back
     * into the model. The charge presenter is attached last because its callback reads book2
     * through updateChargeState.
     */
    public EPubBookChapterModel(BookReadFragment fragment, IBook book, ReadBookView pageView) {
        super(fragment, book, pageView);
        this.pageView = pageView;
        initBook(book);
        handler = new PageHandler(this);
        initChargeModel();
    }

    /**
     * A presenter is only built when the book is a Book instance. The listener ignores results for
     * any other book object and results that arrive once charge info is already held, so only the
     * first successful check is applied.
     */
    private void initChargeModel() {
        if (book instanceof Book) {
            chargePresenter = new ChargePresenter((Book) book);
            chargePresenter.attachView(new ChargePresenter.ChargeListener() {
                @Override
                public void onChargeSuccess(Book chargedBook, EpubChargeInfo chargeInfo) {
                    if (chargedBook != book || EPubBookChapterModel.this.chargeInfo != null) {
                        return;
                    }
                    PlayerService service = HMApp.getPlayer();
                    if (service != null) {
                        IBook playing = service.getPlayingBook();
                        if (playing != null && TextUtils.equals(playing.getBookId(), book.getBookId())) {
                            // The player's queue is dropped only when the player is on this same
                            // book, matched by book id.
                            service.setPlayQueue((PlayQueue) null);
                        }
                    }
                    // Resetting the page and storing the charge info makes getChapterPages return
                    // null for every chapter. The refresh then redraws the current page from the
                    // charge state.
                    pageIndex = 0;
                    EPubBookChapterModel.this.chargeInfo = chargeInfo;
                    updateChargeState();
                    getReaderView().refreshPage();
                }
            });
        }
    }

    @Override
    protected TextGrepPresenter createTextGrepPresenter() {
        TextGrepPresenter presenter;
        if (chargeInfo != null) {
            presenter = null;
        } else {
            presenter = new TextGrepPresenterImpl(book, book2, getCurrentChapter());
            presenter.setCallback(new TextGrepCallback() {
                @Override
                public void onPositionFound(boolean pre, IntTriple result) {
                    int spineIndex = result.mFirst;
                    int start = result.mSecond;
                    int end = result.mThird;
                    Range range = new Range(start, end);
                    jumpToRange(spineIndex, range);
                }

                @Override
                public void onMatchSelected(int spineIndex, String text, boolean userTap) {

                }

                @Override
                public void onNoMore(boolean pre) {
                    if (pre) {
                        fragment.showToast("没有下一个了");
                    } else {
                        fragment.showToast("没有上一个了");
                    }
                }

                @Override
                public void onSearchFailed() {
                    fragment.showToast("搜索失败，请稍后重试");
                }
            });
        }
        return presenter;
    }

    @Override
    public IChapter getCurrentChapterInfo() {
        return getTextChapter();
    }

    @Override
    public int getFlipTypeToNextPage(int type) {
        boolean canFlip = false;
        if (getBookState() == 3 && (loadState == LOAD_STATE_NORMAL || loadState == LOAD_STATE_BLOCKED)) {
            int spineCount = book2.getSpineCount();
            if (chapterIndex < spineCount - 1) {
                canFlip = true;
            } else if (chapterIndex >= spineCount - 1) {
                List<EPubPage> pages = pageCache.get(chapterIndex);
                if (ListUtils.isEmpty(pages)) {
                    canFlip = false;
                } else {
                    int pageCount = ListUtils.size(pages);
                    if (pageIndex >= pageCount - 1 || pageIndex < 0) {
                        canFlip = false;
                    } else {
                        canFlip = true;
                    }
                }
            }
        } else {
            canFlip = false;
        }
        return canFlip ? 1 : 0;
    }

    @Override
    public int getFlipTypeToPrevPage(int type) {
        boolean canFlip = false;
        if (getBookState() == 3 && (loadState == LOAD_STATE_NORMAL || loadState == LOAD_STATE_BLOCKED)) {
            if (chapterIndex > 0 || pageIndex > 0) {
                canFlip = true;
            }
        }
        return canFlip ? 1 : 0;
    }

    /**
     * Pushes the current page's title, progress text and bookmark flag to the fragment. It passes
     * nulls and false when getBookState() is not 3, when the page lists are hidden by charge info,
     * or when the page is not resolved.
     */
    private void notifyPageChanged() {
        if (getBookState() != 3) {
            fragment.setChapterTitle(null, null, false);
        } else {
            List<EPubPage> pages = getChapterPages(chapterIndex);
            EPubPage page = ListUtils.getItem(pages, pageIndex);
            if (page == null) {
                fragment.setChapterTitle(null, null, false);
            } else {
                String text = null;
                String progress = page.mProgress;
                boolean hasBookmark = false;
                if (page.mCatalogItem != null) {
                    text = page.mCatalogItem.text;
                    int start = page.start();
                    int end = page.end();
                    // Bookmarks are stored under one-based chapter numbers, so the zero-based
                    // index is shifted before the range lookup.
                    int spineIndex = chapterIndex + 1;
                    hasBookmark = hasBookmarkInRange(spineIndex, start, end);
                }
                fragment.setChapterTitle(text, progress, hasBookmark);
            }
        }
    }

    @Override
    public void flippedToNextPage(boolean cancel, int type) {
        flipDirection = 1;
        List<EPubPage> pages = pageCache.get(chapterIndex);
        if (ListUtils.isEmpty(pages)) {
            chapterIndex++;
            notifyPlayerPage();
        } else {
            int pageCount = ListUtils.size(pages);
            if (pageIndex >= pageCount - 1) {
                pageIndex = 0;
                chapterIndex++;
                notifyPlayerPage();
            } else {
                pageIndex++;
            }
        }
        // After the move, charOffset becomes the start of the new page, or 0 when the new chapter
        // is not cut yet. A later cut of that chapter then resolves to its beginning.
        List<EPubPage> list = pageCache.get(chapterIndex);
        EPubPage page = ListUtils.getItem(list, pageIndex);
        if (page == null || page.isEmpty()) {
            charOffset = 0;
        } else {
            charOffset = page.start();
        }
        updateOffset();
        saveProgress();
        // A cancelled flip still updates and saves the position, but it does not schedule a player
        // realignment.
        if (!cancel) {
            startUserFlipTimer();
        }
        loadIfEmpty(list);

        notifyPageChanged();
    }

    @Override
    public void flippedToPrevPage(boolean cancel, int type) {
        flipDirection = 2;
        List<EPubPage> pages = pageCache.get(chapterIndex);
        if (ListUtils.size(pages) == 0 || pageIndex == 0) {
            chapterIndex--;
            // pages is reassigned to the previous chapter's list, so loadIfEmpty below checks the
            // chapter that was entered, not the one that was left.
            pages = pageCache.get(chapterIndex);
            int pageCount = ListUtils.size(pages);
            if (pageCount == 0) {
                pageIndex = -2; // 标记为上一章的最后一页，分页完成后再确定
            } else {
                pageIndex = pageCount - 1;
            }
            notifyPlayerPage();
        } else {
            pageIndex--;
        }
        updateOffset();
        saveProgress();
        if (!cancel) {
            startUserFlipTimer();
        }
        loadIfEmpty(pages);

        notifyPageChanged();
    }

    /**
     * A download is started only when the current chapter has no pages and needsDownload says its
     * content is missing. Chapters whose content is present are cut through preloadChapter when a
     * page node is requested.
     */
    private void loadIfEmpty(List<EPubPage> pages) {
        if (ListUtils.isEmpty(pages)) {
            if (needsDownload(book, book2, chapterIndex, chargeInfo)) {
                loadChapter(false, false);
            }
        }
    }

    /**
     * A negative pageIndex leaves charOffset untouched, so a pending position stays available
     * until the chapter has been cut.
     */
    private void updateOffset() {
        List<EPubPage> pages = pageCache.get(chapterIndex);
        if (pageIndex >= 0) {
            EPubPage page = ListUtils.getItem(pages, pageIndex);
            if (page == null) {
                charOffset = 0;
            } else {
                charOffset = page.start();
            }
        }
    }

    /**
     * Example: three flips within 800 ms send one message, 800 ms after the third flip.
     */
    private void startUserFlipTimer() {
        isUserFlipping = true;
        handler.removeMessages(MSG_PUT_PLAY_POSITION);
        handler.sendEmptyMessageDelayed(MSG_PUT_PLAY_POSITION, 800);
    }

    /**
     * Does nothing unless a flip set isUserFlipping. The flag is cleared on every exit except when
     * there is no current page. In that case preloadChapter retries with chapterStart true once
     * the chapter is cut. The player's state must be 4 or 3, and its queue must be a
     * TtsPlaybackSource.
     */
    private void tryPlayPosition(boolean chapterStart) {
        if (!isUserFlipping) {
            // 不是由翻页触发的操作
            Logging.d(TAG, "tryPlayPositon: mIsUserFlipTime is false");
            return;
        }
        PlayerService player = HMApp.getPlayer();
        if (player == null) {
            Logging.d(TAG, "tryPlayPositon: player is null");
            isUserFlipping = false;
            return;
        }
        int state = player.getState();
        if (!NumberUtils.isIn(state, 4, 3)) {
            Logging.d(TAG, "tryPlayPositon: 没有在播放: " + state);
            isUserFlipping = false;
            return;
        }
        PlayQueue item = player.getPlayQueue();
        if (item == null || !(item instanceof TtsPlaybackSource)) {
            Logging.d(TAG, "tryPlayPositon: 找不到Item");
            isUserFlipping = false;
            return;
        }
        TtsPlaybackSource queue = (TtsPlaybackSource) item;
        int playingChapter = queue.getChapterIndex();
        EPubPage page = getCurrentEPubPage();
        if (page == null) {
            Logging.d(TAG, "tryPlayPositon: page为null");
            return;
        }

        // Within the same chapter the player only seeks, either to the page start or to
        // charOffset. For another chapter it is stopped and given a new queue built for the
        // zero-based chapterIndex, which is then played from charOffset.
        if (playingChapter == chapterIndex) {
            Logging.d(TAG, "tryPlayPositon: 播放本章");
            int offset = chapterStart ? page.start() : charOffset;
            player.seekTo(offset, false);
        } else {
            // 朗读当前阅读位置的内容
            player.stop();
            int offset = charOffset;
            Logging.d(TAG, "tryPlayPositon: 播放新章节: " + offset);
            PlayQueue playQueue = ChapterHelper.createPlayQueue(book, chapterIndex);
            player.setPlayQueue(playQueue);
            player.playFromOffset(offset, true);

        }
        isUserFlipping = false;
    }

    /**
     * Progress is stored with the one-based chapter and the server time. It is skipped while the
     * position is unresolved (negative pageIndex) and while the player's state is 3 or 4. The
     * pageLoader is notified in every case.
     */
    private void saveProgress() {
        PlayerService player = HMApp.getPlayer();
        int state;
        if (player == null) {
            state = 0;
        } else {
            state = player.getState();
        }
        // 播放时不保存进度
        if (pageIndex >= 0 && !NumberUtils.isIn(state, 3, 4)) {
            int chapterIndex = this.chapterIndex + 1;
            BookProgress progress = new BookProgress(book.getBookId(), chapterIndex, charOffset,
                    Book.BOOK_READ_TYPE_READ, DateTimeUtil.getServerTime());
            book.setProgress(progress);
            BookConfigStore.getInstance().saveBook(book);
        }

        if (pageLoader != null) {
            pageLoader.onChapterChanged(null, 0, null, 0, true);
        }
    }

    @Override
    public PageRenderer getNextPageNode(PageRenderer.IOnPageDataChangedListener listener) {
        if (!isDataReady()) {
            throw new IllegalStateException("数据还没有准备好，不能调用getNextPageNode方法");
        }
        PageRendererFactory factory;
        int bookState = getBookState();
        if (bookState == 1 || bookState == 2) {
            // 显示等待状态
            factory = PageRendererFactory.createWaitingRenderer(this, -1);
        } else if (bookState == 4) {
            if (loadMode == 2) {
                factory = PageRendererFactory.createLoadingRenderer(this, -1);
            } else {
                factory = PageRendererFactory.createNormalRenderer(this, -1);
            }
        } else {
            List<EPubPage> pages = getChapterPages(chapterIndex);
            int pageCount = ListUtils.size(pages);
            // The page index is resolved lazily here from charOffset, so a position restored from
            // progress needs no page number.
            if (pageCount > 0 && pageIndex < 0) {
                pageIndex = EPubPage.getPageIndex(pages, charOffset);
            }
            if (pageCount != 0 && pageIndex + 1 < pageCount) {
                int index = pageIndex + 1;
                int chapter = chapterIndex + 1;
                factory = PageRendererFactory.createPageRenderer(this, pages.get(index), chapter, index);
            } else {
                // The local chapterIndex shadows the field. Here it holds the zero-based index of
                // the next chapter.
                int chapterIndex = this.chapterIndex + 1;
                pages = getChapterPages(chapterIndex);
                if (ListUtils.isEmpty(pages)) {
                    // 下一章还没有分页
                    if (failedChapters.contains(chapterIndex)) {
                        factory = PageRendererFactory.createErrorRenderer(this, chapterIndex);
                    } else if (!needsDownload(book, book2, chapterIndex, chargeInfo)) {
                        // The next chapter's content is present, so cutting starts and a waiting
                        // page is shown until preloadChapter refreshes the view.
                        preloadChapter(book2, chapterIndex);
                        factory = PageRendererFactory.createWaitingRenderer(this, chapterIndex);
                    } else {
                        factory = createRendererForChapter(chapterIndex);
                    }
                } else {
                    // The local is reused as the one-based number of the next chapter, which is
                    // the field plus two.
                    chapterIndex = this.chapterIndex + 2;
                    factory = PageRendererFactory.createPageRenderer(this, pages.get(0), chapterIndex, 0);
                }
            }
        }
        return factory;
    }

    /**
     * Books of any type other than 3 never need a download. For type 3 books with status 2, which
     * initBook and loadCachedBook set when the whole file is stored, the answer is whether charge
     * info is held. For other statuses it is whether the spine item's own file exists.
     */
    public static boolean needsDownload(IBook book, StreamEPubBook book2, int spineIndex, EpubChargeInfo chargeInfo) {
        boolean download;
        if (book.getType() != 3) {
            download = false;
        } else if (book2.getBookStatus() == 2) {
            if (chargeInfo == null) {
                download = false;
            } else {
                download = true;
            }
        } else {
            if (book2.isSpineFileExists(spineIndex)) {
                download = false;
            } else {
                download = true;
            }
        }
        return download;
    }

    /**
     * Maps loadState to the renderer shown for a chapter that still needs a download. In NORMAL
     * state, flip mode 4 gets the text renderer and other modes get the waiting renderer.
     * LOAD_STATE_PAYING falls through to the text renderer.
     */
    private PageRendererFactory createRendererForChapter(int chapter) {
        PageRendererFactory factory;
        if (loadState == LOAD_STATE_NORMAL) {
            // 显示章节加载内容
            if (readerView.getFlipMode() == 4) {
                factory = PageRendererFactory.createTextRenderer(this, chapter);
            } else {
                factory = PageRendererFactory.createWaitingRenderer(this, chapter);
            }
        } else if (loadState == LOAD_STATE_DOWNLOADING) {
            factory = PageRendererFactory.createWaitingRenderer(this, chapter);
        } else if (loadState == LOAD_STATE_FULL_DOWNLOADING) {
            factory = PageRendererFactory.createDownloadRenderer(this, chapter);
        } else if (loadState == LOAD_STATE_BLOCKED) {
            factory = PageRendererFactory.createBlockedRenderer(this, chapter);
        } else {
            factory = PageRendererFactory.createTextRenderer(this, chapter);
        }
        return factory;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh, int inset) {

    }

    /**
     * Reports the last value given by a download listener. It is 0 right after each download
     * starts.
     */
    public float prepareImpl() {
        return downloadProgress;
    }

    @Override
    public PageRenderer getCurrPageNode(PageRenderer.IOnPageDataChangedListener listener) {
        if (!isDataReady()) {
            throw new IllegalStateException("数据还没有准备好，不能调用getCurrPageNode方法");
        }
        PageRendererFactory factory;
        int state = getBookState();
        if (state == 1) {
            // 显示等待状态
            factory = PageRendererFactory.createWaitingRenderer(this, -1);
        } else if (state == 2) {
            // 全书下载
            factory = PageRendererFactory.createDownloadRenderer(this, -1);
        } else if (state == 4) {
            if (loadMode == 2) {
                factory = PageRendererFactory.createLoadingRenderer(this, -1);
            } else {
                factory = PageRendererFactory.createNormalRenderer(this, -1);
            }
        } else if (failedChapters.contains(chapterIndex)) {
            factory = PageRendererFactory.createErrorRenderer(this, chapterIndex);
        } else {
            List<EPubPage> pages = getChapterPages(chapterIndex);
            if (ListUtils.isEmpty(pages)) {
                if (!needsDownload(book, book2, chapterIndex, chargeInfo)) {
                    preloadChapter(book2, chapterIndex);
                    // 显示等待状态
                    factory = PageRendererFactory.createWaitingRenderer(this, chapterIndex);
                } else {
                    loadChapter(false, false);
                    factory = createRendererForChapter(chapterIndex);
                }
            } else {
                int chapter = chapterIndex + 1;
                if (pageIndex < 0) {
                    pageIndex = EPubPage.getPageIndex(pages, charOffset);
                }
                // pageIndex is non-negative at this point, because a negative value was just
                // resolved from charOffset.
                factory = PageRendererFactory.createPageRenderer(this, pages.get(pageIndex), chapter, pageIndex);
            }
        }

        return factory;
    }

    @Override
    public PageRenderer getPrevPageNode(PageRenderer.IOnPageDataChangedListener listener) {
        if (!isDataReady()) {
            throw new IllegalStateException("数据还没有准备好，不能调用getPrevPageNode方法");
        }
        PageRendererFactory factory;
        int state = getBookState();
        if (state == 1 || state == 2) {
            // 显示等待状态
            factory = PageRendererFactory.createWaitingRenderer(this, -1);
        } else if (state == 4) {
            if (loadMode == 2) {
                factory = PageRendererFactory.createLoadingRenderer(this, -1);
            } else {
                factory = PageRendererFactory.createNormalRenderer(this, -1);
            }
        } else {
            List<EPubPage> pages = getChapterPages(chapterIndex);
            int pageCount = ListUtils.size(pages);
            if (pageCount > 0 && pageIndex < 0) {
                pageIndex = EPubPage.getPageIndex(pages, charOffset);
            }
            if (pageCount != 0 && pageIndex > 0) {
                int pos = pageIndex - 1;
                int chapter = chapterIndex + 1;
                factory = PageRendererFactory.createPageRenderer(this, pages.get(pos), chapter, pos);
            } else {
                // The local chapterIndex shadows the field and holds the zero-based index of the
                // previous chapter.
                int chapterIndex = this.chapterIndex - 1;
                pages = getChapterPages(chapterIndex);
                pageCount = ListUtils.size(pages);
                if (ListUtils.isEmpty(pages)) {
                    // 显示章节加载内容
                    if (failedChapters.contains(chapterIndex)) {
                        factory = PageRendererFactory.createErrorRenderer(this, chapterIndex);
                    } else if (!needsDownload(book, book2, chapterIndex, chargeInfo)) {
                        preloadChapter(book2, chapterIndex);
                        factory = PageRendererFactory.createWaitingRenderer(this, chapterIndex);
                    } else {
                        factory = createRendererForChapter(chapterIndex);
                    }
                } else {
                    int pos = pageCount - 1;
                    int chapter = this.chapterIndex;
                    factory = PageRendererFactory.createPageRenderer(this, pages.get(pos), chapter, pos);
                }
            }
        }

        return factory;
    }

    @Override
    public boolean isDataReady() {
        return getBookState() != 0;
    }

    /**
     * While charge info is held every chapter reads as uncut, which routes the page-node methods
     * to the download or purchase renderers.
     */
    private List<EPubPage> getChapterPages(int chapter) {
        if (chargeInfo != null) {
            return null;
        }
        List<EPubPage> pages = pageCache.get(chapter);

        return pages;
    }

    /**
     * Stores a list only when it is non-empty and the chapter has no non-empty list yet, so a
     * first result is never overwritten. Before storing, it drops chapters more than two away from
     * the current chapterIndex, not from the chapter being stored, along with their one-based
     * bookmarks. Example: with current 5 and cached 2, 3, 4, 6 and 8, entries 2 and 8 are removed.
     * Callers pass -1 as tag, so no key is spared.
     */
    private void cachePages(int chapter, List<EPubPage> pages, int tag) {
        if (!ListUtils.isEmpty(pages) && !ListUtils.isNotEmpty(pageCache.get(chapter))) {
            Set<Integer> toRemove = new HashSet<>();
            Set<Integer> keySet = pageCache.keySet();
            for (Integer key : keySet) {
                if (key != tag) {
                    if (Math.abs(key - chapterIndex) > 2) {
                        toRemove.add(key);
                    }
                }
            }
            for (int key : toRemove) {
                pageCache.remove(key);
                removeBookmarks(key + 1);
            }
            pageCache.put(chapter, pages);
        }
    }

    /**
     * Called once the spine count is known, in createLoadObservable. Each index gets its own
     * monitor.
     */
    private void initChapterCache(int count) {
        chapterLocks = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            chapterLocks.add(new Object());
        }
    }

    /**
     * Falls back to the model itself when the chapter is out of range or the locks are not built
     * yet, so those cuts share one monitor.
     */
    private Object getChapterLock(int chapter) {
        Object lock = ListUtils.getItem(chapterLocks, chapter);
        return lock == null ? EPubBookChapterModel.this : lock;
    }

    /**
     * A cached list whose first page carries a different cut version counts as missing. After
     * recutPages increments cutVersion, every older list is therefore cut again.
     */
    private List<EPubPage> getCachedPages(int chapter, Integer cutVersion) {
        List<EPubPage> pages = pageCache.get(chapter);
        if (ListUtils.isNotEmpty(pages)) {
            EPubPage item = pages.get(0);
            if (item == null || item.mTag != cutVersion) {
                pages = null;
            }
        }
        return pages;
    }

    /**
     * Runs on the scheduler it is subscribed on. It checks the cache, then locks the chapter and
     * checks again before cutting. Only the first page of a new cut is tagged with cutVersion. The
     * observable never writes to pageCache itself, and it emits success with whatever list it got,
     * so errors arrive only as thrown exceptions.
     */
    private Observable<EPubDTO<List<EPubPage>>> loadPagesAsync(final StreamEPubBook book2, final int spineIndex, final
    StreamEPubPageCutter cutter, final int cutVersion) {
        final Object lock = getChapterLock(spineIndex);
        Observable<EPubDTO<List<EPubPage>>> observable = Observable.create(new ObservableOnSubscribe<EPubDTO<List<EPubPage>>>() {
            @Override
            public void subscribe(ObservableEmitter<EPubDTO<List<EPubPage>>> emitter) throws Exception {
                Logging.d(TAG, "正在尝试分页");
                List<EPubPage> pages = getCachedPages(spineIndex, cutVersion);
                if (ListUtils.isEmpty(pages)) {
                    synchronized (lock) {
                        // 此处需要重新检查一次缓存，因为有可能线程B进入同步块后，线程A已经完成了分割，
                        // 此时缓存已经存在，不需要再进行分割，直接使用缓存即可。
                        pages = getCachedPages(spineIndex, cutVersion);
                        // 如果缓存已经存在了，就不需要再进行分割了，直接使用缓存内容
                        if (ListUtils.isEmpty(pages)) {
                            Logging.d(TAG, "正在进行真正的分页");
                            pages = book2.loadPages(spineIndex, cutter);
                            if (ListUtils.isNotEmpty(pages)) {
                                EPubPage page = pages.get(0);
                                if (page != null) {
                                    page.mTag = cutVersion;
                                }
                            }
                        } else {
                            Logging.d(TAG, "没有进行真正的分页A");
                        }
                    }
                } else {
                    Logging.d(TAG, "没有进行真正的分页B");
                }
                RxUtils.onNextAndComplete(emitter, EPubDTO.success(pages));
            }
        });
        return observable;
    }

    /**
     * Does nothing until book2 is prepared, or when getBookState() returns 5. When the whole file
     * is stored and no charge info is held yet, a charge check is started as well. Pages are cut
     * on the io scheduler and the chapter's one-based bookmarks are loaded there. The result is
     * then cached and positioned on the main thread.
     */
    private void preloadChapter(final StreamEPubBook book2, final int spineIndex) {
        if (book2.isPrepared() && getBookState() != 5) {
            if (book2.getBookStatus() == 2) {
                if (chargePresenter != null && chargeInfo == null) {
                    // 全本文件存在且还没有计费信息时，主动检查计费
                    chargePresenter.checkCharge(book);
                }
            }
            Logging.d(TAG, "ERROR-1： 111: " + spineIndex);
            loadPagesAsync(book2, spineIndex, createPageCutter(), cutVersion)
                    .subscribeOn(Schedulers.io())
                    .flatMap(new Function<EPubDTO<List<EPubPage>>, ObservableSource<EPubDTO<List<EPubPage>>>>() {
                        @Override
                        public ObservableSource<EPubDTO<List<EPubPage>>> apply(final EPubDTO<List<EPubPage>> dto) throws Exception {
                            loadBookmarks(spineIndex + 1);
                            return Observable.just(dto);
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<EPubDTO<List<EPubPage>>>() {
                        @Override
                        public void accept(EPubDTO<List<EPubPage>> dto) throws Exception {
                            if (dto.success()) {
                                List<EPubPage> pages = pageCache.get(spineIndex);
                                // 缓存尚存在，不需要处理分页或纠正
                                if (ListUtils.isNotEmpty(pages)) {
                                    return;
                                }
                                pages = dto.data;
                                cachePages(spineIndex, dto.data, -1);

                                failedChapters.remove(spineIndex);
                                // Only the chapter being read changes the position. A pageIndex of
                                // -2 becomes the last page, for example page 13 of 14 together
                                // with that page's start as charOffset. A pageIndex of -1 is found
                                // from charOffset. A non-negative index, left from a flip, becomes
                                // the first or the last page according to flipDirection.
                                if (chapterIndex == spineIndex) {
                                    // 这个章节是当前阅读章节
                                    if (pageIndex < 0) {
                                        if (pageIndex == -2) {
                                            // 从上一章翻过来，定位到最后一页
                                            pageIndex = dto.data.size() - 1;
                                            EPubPage page = dto.data.get(pageIndex);
                                            charOffset = page.start();
                                        } else {
                                            // 章节加载完毕，根据position获取当前页码
                                            pageIndex = EPubPage.getPageIndex(dto.data, charOffset);
                                        }
                                    } else {
                                        // 正在翻页，根据翻页方向定位到第一页或最后一页
                                        if (flipDirection == 1) {
                                            pageIndex = 0;
                                            charOffset = 0;
                                        } else {
                                            pageIndex = dto.data.size() - 1;
                                            EPubPage page = dto.data.get(pageIndex);
                                            charOffset = page.start();
                                        }
                                    }
                                    saveProgress();
                                    if (viewCallback != null) {
                                        viewCallback.onReady();
                                    }
                                    if (isUserFlipping) {
                                        tryPlayPosition(true);
                                    }
                                }
                                // 每次都刷新当前页的信息
                                notifyPageChanged();
                            } else {
                                Logging.d(TAG, "ERROR-1： 222: " + spineIndex);
                                failedChapters.add(spineIndex);
                            }
                            // The chapter being read gets a full page reload. A neighbouring
                            // chapter, one index away, gets only a lighter refresh so that its
                            // page can be drawn on the next flip.
                            if (spineIndex == chapterIndex) {
                                isUserFlipping = false;
                                // 重新绘制当前页
                                Logging.d(TAG, "ERROR-1： 666: " + spineIndex);
                                pageView.refreshPage();
                            } else if (Math.abs(spineIndex - chapterIndex) == 1) {
                                Logging.d(TAG, "ERROR-1： 777: " + spineIndex);
                                pageView.refresh();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable t) throws Exception {
                            Logging.d(TAG, "ERROR-1： 333: " + spineIndex);
                            failedChapters.add(spineIndex);

                            if (spineIndex == chapterIndex) {
                                // 这个章节是当前阅读章节
                                isUserFlipping = false;
                            }

                            // A failure in the current chapter or in a neighbour redraws the page,
                            // so that the error renderer replaces the waiting one.
                            if (Math.abs(spineIndex - chapterIndex) <= 1) {
                                // 重新绘制当前页
                                Logging.d(TAG, "ERROR-1： 888: " + spineIndex);
                                pageView.refreshPage();
                            }
                        }
                    });
        }
    }

    @Override
    public void release() {
        super.release();
        if (bitmapCache != null) {
            for (String key : bitmapCache.keySet()) {
                WeakReference<Bitmap> reference = bitmapCache.get(key);
                if (reference != null) {
                    Bitmap bitmap = reference.get();
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            }
            bitmapCache.clear();
        }
        if (nextDownloader != null) {
            nextDownloader.detachView();
            nextDownloader = null;
        }
        if (prevDownloader != null) {
            prevDownloader.detachView();
            prevDownloader = null;
        }
        if (fullDownloader != null) {
            fullDownloader.detachView();
            fullDownloader = null;
        }
        if (chargePresenter != null) {
            chargePresenter.detachView();
            chargePresenter = null;
        }
    }

    @Override
    protected void onBookmarksLoaded(int chapter) {
        if (chapter != chapterIndex + 1) return;

        EPubPage page = ListUtils.getItem(pageCache.get(chapterIndex), pageIndex);
        if (page != null) {
            boolean hasBookmark = hasBookmarkInRange(chapter, page.start(), page.end());
            fragment.setBookmarkVisible(hasBookmark);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        try {
            // 播放状态 chapterNo,playingRange
            if (getBookState() != 3 || intent == null) {
                return;
            }
            int spineIndex = intent.getIntExtra("spine.index", -2);
            if (spineIndex < 0) {
                return;
            }
            playingChapter = spineIndex + 1;
            if (playingRange == null) {
                playingRange = new Range();
            }
            Range oldPlayingRange = new Range(playingRange);
            int start = intent.getIntExtra("sentence.start", -1);
            int end = intent.getIntExtra("sentence.end", -1);
            int offset = intent.getIntExtra("sentence.offset", -1);
            playingRange.setStart(start).setEnd(end);
            if (pageView.getFlipState() == 0 && !isUserFlipping) {
                // 当前阅读的页和播放中的内容一致，如果不一致，移动到播放内容处
                boolean shouldSave = false;
                List<EPubPage> pages = pageCache.get(spineIndex);
                // charOffset is set before the cache is checked. An uncut chapter can then resolve
                // its page from the player's offset after the reload.
                charOffset = offset;

                if (ListUtils.isNotEmpty(pages)) {
                    int pageIndex = EPubPage.getPageIndex(pages, offset);
                    if (spineIndex != chapterIndex) {
                        chapterIndex = spineIndex;
                        this.pageIndex = pageIndex;
                        Logging.d(TAG, "ERROR-1： AAA: ");
                        pageView.reloadPages();
                        shouldSave = true;
                    } else if (pageIndex != this.pageIndex) {
                        Logging.d(TAG, "跳转页码：" + this.pageIndex + " -> " + pageIndex + ", offset = " + offset);
                        this.pageIndex = pageIndex;
                        Logging.d(TAG, "ERROR-1： 999: ");
                        pageView.reloadPages();
                        shouldSave = true;
                    } else if (!oldPlayingRange.equals(playingRange)) {
                        // 仅刷新高亮区域
                        pageView.refresh();
                    }
                } else {
                    // With no cut pages for the player's chapter, the index is cleared so that the
                    // cut started by the reload positions itself from charOffset. Read progress is
                    // reported here instead of being saved.
                    chapterIndex = spineIndex;
                    pageIndex = -1;
                    Logging.d(TAG, "ERROR-1： BBB: ");
                    pageView.reloadPages();
                    ReadListenReporter.reportReadProgress(fragment.getPagePath(), book);
                }
                if (shouldSave) {
                    saveProgress();
                }
            } else if (!oldPlayingRange.equals(playingRange)) {
                pageView.refresh();
            }
        } catch (Throwable t) {
            ExceptionHandler.report("error.read.book",
                    new RuntimeException("setPlayingRange闪退: ePub", t));
        }
    }

    /**
     * chapterNo is one-based. Null is returned when no player intent has set a chapter, since
     * playingChapter is then -1.
     */
    public Range getPlayingRange(int chapterNo) {
        return chapterNo == playingChapter && playingChapter > 0 ? playingRange : null;
    }

    @Override
    public void onChapterReady() {
        playingChapter = -1;
        playingRange = null;
        pageView.refresh();
    }

    public TextChapter getTextChapter() {
        return null;
    }

    @Override
    public void onViewAttached(View view) {
        EPubPage page = getCurrentEPubPage();
        List<EPubPage> pages = pageCache.get(chapterIndex);
        if (page == null || page.isEmpty() || ListUtils.isEmpty(pages) || pageIndex < 0) {
            return;
        }
        EPubCatalogItem item = page.mCatalogItem;
        Bookmark bookmark = new Bookmark();
        bookmark.setBookId(book.getBookId());
        int chapterIndex = this.chapterIndex + 1;
        bookmark.setChapterIndex(chapterIndex);
        bookmark.setChapterName(item == null ? "" : item.text);
        bookmark.setOffset(page.start());
        bookmark.setTotal(0);
        String label = buildBookmarkLabel(page);
        bookmark.setLabel(label);

        BookmarkManager.getInstance()
                .addBookmark(bookmark)
                .subscribe();
        addBookmark(bookmark, chapterIndex);
        pageView.refresh();
        fragment.onBookmarkAdded();
    }

    /**
     * Joins the text of each item from the item's own offset and puts a placeholder for every
     * non-text item, stopping once 20 characters are reached. Text is cut to 20 characters, but a
     * placeholder is not. Example: 18 characters followed by an image give a 22-character label. 8
     * characters, an image and a 30-character text give 42 characters, cut to 20.
     */
    private String buildBookmarkLabel(EPubPage page) {
        StringBuilder sb = new StringBuilder();
        for (EPubPageItem item : page.getItems()) {
            if (item.element instanceof HMPlainTextElement) {
                sb.append(((HMPlainTextElement) item.element).getText().substring(item.offset));
                if (sb.length() < 20) continue;

                if (sb.length() > 20) {
                    sb.setLength(20);
                }
                return sb.toString();
            } else {
                sb.append("[图片]");
                if (sb.length() < 20) continue;

                return sb.toString();
            }
        }

        return sb.toString();
    }

    @Override
    public void onViewDetached(View view) {
        EPubPage page = getCurrentEPubPage();
        if (page == null || page.isEmpty()) {
            return;
        }
        int start = page.start();
        int end = page.end();
        int chapterIndex = this.chapterIndex + 1;
        BookmarkManager.getInstance()
                .removeBookmark(book.getBookId(), chapterIndex, start, end)
                .subscribe();
        removeBookmarksInRange(chapterIndex, start, end);
        pageView.refresh();
        fragment.onBookmarkDeleted();
    }

    @Override
    public Observable<Boolean> observeAvailable() {
        Observable<Boolean> observable;
        final EPubPage page = getCurrentEPubPage();
        if (page == null || page.isEmpty()) {
            observable = Observable.just(false);
        } else {
            final int start = page.start();
            final int end = page.end();

            observable = Observable.create(new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                    RxUtils.onNextAndComplete(emitter, hasBookmarkInRange(chapterIndex + 1, start, end));
                }
            });
        }
        return observable;
    }

    /**
     * Increments cutVersion so that every cached list becomes stale, then cuts the current chapter
     * again with a cutter built from the present layout. The target offset is the current page's
     * start, or the active playback's start offset when this one-based chapter is being played.
     * The cache is cleared only in the callbacks, so the old pages stay readable until the new cut
     * arrives.
     */
    private void recutPages() {
        cutVersion++;
        Logging.d(TAG, "recutPages");
        int startOffset = 0;
        EPubPage page = getCurrentEPubPage();
        if (page != null) {
            startOffset = page.start();
        }
        TtsPlaybackSource item = EPubBookListenModel.findActivePlayback(book, chapterIndex + 1, true);
        if (item != null) {
            startOffset = item.getStartOffset();
        }
        final StreamEPubPageCutter cutter = createPageCutter();
        final int spineIndex = chapterIndex;

        // A chapter whose content is missing cannot be cut, so the cache is emptied and later page
        // requests go through the download path.
        if (needsDownload(book, book2, spineIndex, chargeInfo)) {
            pageCache.clear();
            clearAllBookmarks();
            return;
        }

        final int offset = startOffset;

        Observable<EPubDTO<List<EPubPage>>> observable = loadPagesAsync(book2, chapterIndex, cutter, cutVersion);

        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<EPubDTO<List<EPubPage>>>() {
                    @Override
                    public void accept(EPubDTO<List<EPubPage>> dto) throws Exception {
                        pageCache.clear();
                        clearAllBookmarks();
                        if (dto.success()) {
                            Logging.d(TAG, "recutPages OK");
                            cachePages(spineIndex, dto.data, -1);
                            pageIndex = findPageIndex(offset, dto.data);
                        } else {
                            Logging.d(TAG, "recutPages FAILED");
                            Logging.d(TAG, "ERROR-1： 444: " + spineIndex);
                            failedChapters.add(chapterIndex);
                        }
                        Logging.d(TAG, "ERROR-1： CCC: ");
                        pageView.refreshPage();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) throws Exception {
                        pageCache.clear();
                        clearAllBookmarks();
                        Logging.d(TAG, "recutPages EXCEPTION");
                        Logging.d(TAG, "ERROR-1： 555: " + spineIndex);

                        failedChapters.add(chapterIndex);
                        if (Math.abs(spineIndex - chapterIndex) <= 1) {
                            Logging.d(TAG, "ERROR-1： DDD: ");
                            pageView.refreshPage();
                        }
                    }
                });
    }

    /**
     * Returns the last page whose start is at or before the offset. An empty list gives 0, a
     * negative offset gives -1, and an offset at or before the first start gives 0. Example with
     * page starts 0, 300 and 650: offset 400 gives 1, and offset 700 runs the loop to its end and
     * gives 2.
     */
    private static int findPageIndex(int offset, List<EPubPage> pages) {
        int index = 0;
        if (ListUtils.size(pages) <= 0) {
            return 0;
        } else if (pages == null || offset < 0) {
            index = -1;
        } else if (offset <= pages.get(0).start()) {
            index = 0;
        } else {
            int pageCount = pages.size();
            int i = 0;
            while (i < pageCount - 1) {
                EPubPage page = pages.get(i);
                EPubPage next = pages.get(i + 1);
                if (offset >= page.start() && offset < next.start()) {
                    index = i;
                    break;
                }
                i++;
            }
            if (i == pageCount - 1) {
                index = pageCount - 1;
            }
        }
        return index;
    }

    @Override
    public void onPageChanged(int chapterIndex) {
        readerView.refresh();
        int state = getBookState();
        if (state == 1 || state == 2 || state == 0) {
            // 不处理
        } else {
            recutPages();
        }
    }

    /**
     * Builds the page cutter from the current ReadConfig layout and the page view size. The
     * smaller dimension is always taken as the width, so the pages are cut for portrait layout
     * whatever the current orientation. One device model loses 32 dp of height, and notch helpers
     * supply a top offset. The image decoder shares bitmapCache and reports decode failures.
     */
    private StreamEPubPageCutter createPageCutter() {
        Context context = fragment.getContext();
        ReadConfig.LayoutConfig config = ReadConfig.getLayoutConfig();
        float paraSpace = config.paragraphSpacing;
        float lineSpace = config.lineSpacing();

        int width = pageView.getPageWidth();
        int height = pageView.getPageHeight();

        int viewWidth = Math.min(width, height);
        int viewHeight = Math.max(width, height);
        int hOffset = 0;
        if ("vivo X21A".equals(Build.MODEL)) {
            viewHeight -= CommonUtils.dp2px(context, 32f);
        } else if (ScreenCompat.hasNotchInScreenForHuawei(context)) {
            hOffset = ScreenCompat.getNotchHeightForHuawei(context);
        } else if (ScreenCompat.hasNotchOppo(context) == Boolean3.TRUE) {
            IntPair point = ScreenCompat.getNotchSizeOppo(context);
            if (point != null) {
                hOffset = point.second;
            }
        }

        int fontSize = ReadConfig.getFontPixelSize(ReadConfig.getFontSize());
        Logging.d(TAG, "createCutter: fontSize: " + fontSize);
        HMTextPaint textPaint = ReadConfig.getTextPaint();
        StreamEPubPageCutter.PaintInfo paintInfo = new StreamEPubPageCutter.PaintInfo(textPaint, fontSize, HMApp
                .getApp().getResources().getDisplayMetrics());
        StreamEPubPageCutter.PageParams pageParams = new StreamEPubPageCutter.PageParams(
                viewWidth, viewHeight, hOffset, paraSpace, lineSpace);
        DefaultImageDecoder decoder = new DefaultImageDecoder(bitmapCache, new DefaultImageDecoder.IOnErrorReport() {
            @Override
            public void onDecodeExcpetion(Throwable throwable) {
                ExceptionHandler.report("epub.decode.bitmap", throwable);
            }
        });
        decoder.setSupportCompressImage(true);

        // The cutter reads from the current book2, so it must be built after any replacement of
        // book2.
        StreamEPubPageCutter cutter = new StreamEPubPageCutter(book2.getReader(), paintInfo, pageParams, decoder);

        return cutter;
    }

    /**
     * A blocked Book gets the blocked state and no dialog. In flip mode 4 the dialog is shown only
     * for a paging request. The state is set to paying before the pageLoader is asked for the
     * purchase. A successful payment clears the charge info and loads with paging true, and any
     * ending resets the state to normal.
     */
    private void showPurchaseDialog(boolean paging) {
        if (book instanceof Book && ((Book) book).isBlocked()) {
            loadState = LOAD_STATE_BLOCKED;
            getReaderView().refreshPage();
        } else {
            if (readerView.getFlipMode() == 4 && !paging) {
                return;
            }
            loadState = LOAD_STATE_PAYING;
            getReaderView().refreshPage();
            PayResultListener listener = new PayResultListener() {
                @Override
                public void onPayStart() {
                    Logging.d(TAG, "开始购买了");
                }

                @Override
                public void onPaySuccess(TextChapter chapter, OrderChapterInfo orderChapterInfo) {
                    // 将状态重置为普通状态，将此次的购买信息清空
                    loadState = LOAD_STATE_NORMAL;
                    chargeInfo = null;
                    updateChargeState();
                    // 继续加载
                    Logging.d(TAG, "购买成功，正在尝试下载");
                    loadChapter(false, true);
                }

                @Override
                public void onPayFailed(IflyException e) {
                    Logging.d(TAG, "购买失败！！！");
                    loadState = LOAD_STATE_NORMAL;
                }

                @Override
                public void onPayFinished() {
                    Logging.d(TAG, "购买结束了");
                    loadState = LOAD_STATE_NORMAL;
                }
            };
            pageLoader.onChapterNeedBuy(this, null, chargeInfo, -1, listener);
        }
    }

    /**
     * Nothing starts unless loadState is normal and a pageLoader exists. Without charge info, an
     * existing whole-book file is opened directly. Otherwise a held charge on a fully stored book
     * leads to the purchase dialog. In flip mode 4 the previous-side downloader runs only for
     * paging requests, while other modes start the next-side downloader.
     */
    private void loadChapter(boolean autoOpen, boolean paging) {
        if (loadState != LOAD_STATE_NORMAL) {
            // 正在下载之中，不允许发起下载操作
            return;
        }

        if (pageLoader == null) {
            return;
        }
        autoOpenPending = autoOpen;
        File file = AudioStorage.getBookFile(true, book.getBookId());

        if (chargeInfo == null && file != null && file.exists()) {
            loadCachedBook();
        } else if (pageView.getFlipMode() == 4) {
            if (chargeInfo != null && book2.getBookStatus() == 2) {
                showPurchaseDialog(paging);
            } else if (paging) {
                loadState = LOAD_STATE_DOWNLOADING;
                downloadProgress = 0;
                if (prevDownloader != null) {
                    prevDownloader.start();
                }
            }
        } else {
            if (chargeInfo != null && book2.getBookStatus() == 2) {
                showPurchaseDialog(paging);
            } else {
                loadState = LOAD_STATE_DOWNLOADING;
                downloadProgress = 0;
                if (nextDownloader != null) {
                    nextDownloader.start();
                }
            }
        }
    }

    /**
     * An existing task is reused, but its listener is detached so that setPrepareCallback can
     * attach a fresh one.
     */
    private void resetFullDownloader() {
        if (fullDownloader == null) {
            fullDownloader = new DownloadTask2((Book) book, 1);
        } else {
            fullDownloader.detachView();
        }
    }

    @Override
    protected void setPrepareCallback(final BookReadModel.PrepareCallback callback) {
        pageCache.clear();
        clearAllBookmarks();
        failedChapters.clear();
        loadMode = 1;
        if (book2.fileExists()) {
            callback.onPrepared(true);
        } else {
            resetFullDownloader();
            fullDownloader.attachView(new DownloadTask2.DownloadListener() {
                @Override
                public void onNotPurchased(DownloadTask2 downloader) {
                    callback.onPrepared(false);
                }

                @Override
                public void onProgress(DownloadTask2 downloader, float progress) {
                    Logging.d(TAG, "下载进度：" + progress);
                    downloadProgress = progress;
                    getReaderView().refresh();
                }

                @Override
                public void onComplete(DownloadTask2 downloader, boolean success) {
                    File file = AudioStorage.getBookFile(true, book.getBookId());
                    int status;
                    if (!file.exists()) {
                        file = AudioStorage.getBookFile(false, book.getBookId());
                        status = 1;
                    } else {
                        status = 2;
                    }
                    book2 = EPubBookFactory.create((Book) book, file.getAbsolutePath(), success);
                    book2.setBookStatus(status);
                    callback.onPrepared(true);
                }

                @Override
                public void onError(DownloadTask2 downloader) {
                    callback.onPrepared(false);
                }
            });
            downloadProgress = 0;
            fullDownloader.start();
        }
    }

    @Override
    protected Observable<Boolean> createLoadObservable() {
        pageCache.clear();
        clearAllBookmarks();
        failedChapters.clear();
        pageIndex = -1;
        loadMode = 2;
        updateChargeState();
        return ShelfManager.getInstance().queryBook(book)
                .flatMap(new Function<IBook, ObservableSource<EPubError>>() {
                    @Override
                    public ObservableSource<EPubError> apply(IBook shelfBook) throws Exception {
                        if (shelfBook.getProgress() == null) {
                            chapterIndex = 0;
                            charOffset = 0;
                        } else {
                            chapterIndex = shelfBook.getProgress().getLastReadChapterIndex() - 1;
                            charOffset = shelfBook.getProgress().getLastReadChapterOffset();
                            if (chapterIndex < 0) {
                                chapterIndex = 0;
                            }
                            if (charOffset < 0) {
                                charOffset = 0;
                            }
                        }
                        return book2.prepare();
                    }
                })
                .flatMap(new Function<EPubError, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(EPubError error) throws Exception {
                        boolean succeed = book2.parseCatalogSync();
                        Logging.d(TAG, "解析目录结果：" + succeed);
                        if (succeed) {
                            EPubCatalog catalog = book2.getCatalog();
                            if (catalog != null) {
                                catalog.flat();
                            }
                        }
                        if (error.success()) {
                            int spineCount = book2.getSpineCount();
                            initChapterCache(spineCount);
                            if (chapterIndex >= spineCount) {
                                chapterIndex = spineCount - 1;
                            }
                            // TtsPlaybackSource is given the new book2 so that playback reads from
                            // the same content.
                            TtsPlaybackSource.attachBook(book, book2);
                        }
                        return Observable.just(error.success());
                    }
                });
    }

    @Override
    protected String resolveH5Url(String originUrl, BookRecommendation recommendation) {
        String suffix = originUrl.contains("?") ? "&" : "?";
        int cpIndex = chapterIndex + 1;
        return originUrl + suffix + "bookId=" + recommendation.recommendIds + "&chapterIndex=" + cpIndex;
    }

    @Override
    public void setFont(String fontName, Font font) {
        int state = getBookState();
        if (state == 1 || state == 2 || state == 0) {
            // 不处理
        } else {
            recutPages();
        }
    }

    @Override
    public Pair<Boolean, Boolean> getStateFlags() {
        Pair<Boolean, Boolean> pair;
        if (getBookState() != 3) {
            pair = new Pair<>(false, false);
        } else {
            int maxChapter = book2.getSpineCount() - 1;
            boolean hasPrevChapter = chapterIndex > 0;
            boolean hasNextChapter = chapterIndex < maxChapter;
            pair = new Pair<>(hasPrevChapter, hasNextChapter);
        }
        return pair;
    }

    @Override
    public int getCurrentChapter() {
        return chapterIndex + 1;
    }

    @Override
    public int getCurrentOffset() {
        return pageIndex;
    }

    @Override
    public BookPageRenderer getRenderer() {
        EPubPage page = ListUtils.getItem(pageCache.get(chapterIndex), pageIndex);
        return page == null || page.isEmpty() ? null : new EPubPageRenderer(page, 0);
    }

    private EPubPage getCurrentEPubPage() {
        EPubPage page = ListUtils.getItem(pageCache.get(chapterIndex), pageIndex);
        return page;
    }

    @Override
    public boolean isPageVisible(int chapter, int offset) {
        chapterIndex = chapter - 1;
        pageIndex = -1;
        charOffset = offset;
        Logging.d(TAG, "ERROR-1： EEE: ");
        pageView.refreshPage();
        saveProgress();

        notifyPageChanged();
        return true;
    }

    /**
     * Same move as isPageVisible. When the player's state is 4 or 3 it also realigns the player to
     * charOffset. tryPlayPosition needs a current page, and without one it returns with
     * isUserFlipping still set.
     */
    public boolean seekToPlaying(int chapter, int position) {
        chapterIndex = chapter - 1;
        pageIndex = -1;
        charOffset = position;
        Logging.d(TAG, "ERROR-1： EEE: ");
        pageView.refreshPage();
        saveProgress();
        // 如果正在播放，则将播放位置对齐
        if (NumberUtils.isIn(PlayerService.getPlayState(), 4, 3)) {
            isUserFlipping = true;
            tryPlayPosition(false);
        }
        return true;
    }


    /**
     * Local books (type 4) open their own path with status 2. Other books use the whole-book file
     * with status 2 when it exists, or the fallback file with status 1. Type 3 books also get the
     * two chapter downloaders. Their shared listener marks full downloading on progress, reopens
     * the cached book on completion, and shows a toast on error.
     */
    private void initBook(IBook book) {
        int status = 1;
        isUserFlipping = false;
        if (book.getType() == 4) {
            book2 = EPubBookFactory.create(((LocalBook) book).getPath());
            status = 2;
        } else {
            Book book1 = (Book) book;
            File file = AudioStorage.getBookFile(true, book1.getBookId());
            boolean exists = false;
            if (!file.exists()) {
                file = AudioStorage.getBookFile(false, book1.getBookId());
            } else {
                exists = true;
                status = 2;
            }
            book2 = EPubBookFactory.create(book1, file.getAbsolutePath(), exists);
        }
        book2.setBookStatus(status);
        if (book.getType() == 3) {
            DownloadTask2.DownloadListener listener = new DownloadTask2.DownloadListener() {
                @Override
                public void onNotPurchased(DownloadTask2 downloader) {
                    boolean isPrev = downloader == prevDownloader;
                    showPurchaseDialog(isPrev);
                }

                @Override
                public void onProgress(DownloadTask2 downloader, final float progress) {
                    loadState = LOAD_STATE_FULL_DOWNLOADING;
                    downloadProgress = progress;
                    Logging.d(TAG, "下载进度：" + progress);
                    getReaderView().refresh();
                }

                @Override
                public void onComplete(DownloadTask2 downloader, boolean success) {
                    loadCachedBook();
                    loadState = LOAD_STATE_NORMAL;
                    getReaderView().refresh();
                }

                @Override
                public void onError(DownloadTask2 downloader) {
                    fragment.showToast("加载内容出错");
                    loadState = LOAD_STATE_NORMAL;
                }
            };
            nextDownloader = new DownloadTask2((Book) book, 2);
            nextDownloader.attachView(listener);
            prevDownloader = new DownloadTask2((Book) book, 2);
            prevDownloader.attachView(listener);
        }
    }


    @Override
    public void changeBook(IBook book) {
        chargeInfo = null;
        updateChargeState();
        if (nextDownloader != null) {
            nextDownloader.detachView();
            nextDownloader = null;
        }
        if (prevDownloader != null) {
            prevDownloader.detachView();
            prevDownloader = null;
        }
        if (fullDownloader != null) {
            fullDownloader.detachView();
            fullDownloader = null;
        }
        initBook(book);
        super.changeBook(book);
        if (chargePresenter != null) {
            chargePresenter.detachView();
            chargePresenter = null;
        }
        initChargeModel();
    }

    @Override
    public void onActivityAttached(HMBaseActivity activity) {
        if (getBookState() != 3) {
            // 未加载完毕，不允许纠错
            return;
        }
        String chapter = String.valueOf(chapterIndex + 1);
        String title = "";
        int percent = 0;
        if (pageIndex >= 0) {
            List<EPubPage> pages = pageCache.get(chapterIndex);
            EPubPage page = ListUtils.getItem(pages, pageIndex);
            if (page != null) {
                EPubPage lastPage = ListUtils.getLastItem(pages);
                percent = page.start() * 100 / lastPage.end();
            }
            EPubCatalogItem item = page == null ? null : page.mCatalogItem;
            title = item == null ? "" : item.text;
        }
        ErrorCorrectionActivity.readBookError(activity, book.getBookId(), chapter, title, percent);
    }

    @Override
    public ReadBookView getReaderView() {
        return pageView;
    }

    @Override
    public void onStart() {
        if (getBookState() != 3) {
            return;
        }
        if (pageIndex > 0) {
            pageIndex -= 1;
            Logging.d(TAG, "ERROR-1： GGG: ");
            pageView.refreshPage();
        } else if (chapterIndex > 0) {
            chapterIndex -= 1;
            pageIndex = -1;
            pageView.refreshPage();
            notifyPlayerPage();
        } else {
            return;
        }
        saveProgress();
    }

    @Override
    public void onStop() {
        if (getBookState() != 3) {
            return;
        }
        int maxPageIndex = ListUtils.size(pageCache.get(chapterIndex)) - 1;
        if (pageIndex >= maxPageIndex) {
            int maxChapterIndex = book2.getSpineCount() - 1;
            if (chapterIndex >= maxChapterIndex) {
                return;
            }
            chapterIndex += 1;
            pageIndex = 0;
            pageView.refreshPage();
            notifyPlayerPage();
        } else {
            pageIndex += 1;
            pageView.refreshPage();
        }
        saveProgress();
    }

    @Override
    public void onSaveState() {
        // 上一章
        if (getBookState() != 3) {
            return;
        }
        if (chapterIndex > 0) {
            chapterIndex -= 1;
            pageIndex = 0;
            pageView.refreshPage();
            saveProgress();
            isUserFlipping = true;
            startUserFlipTimer();
            notifyPlayerPage();
        }
    }

    @Override
    public void onRestoreState() {
        // 下一章
        if (getBookState() != 3) {
            return;
        }
        int maxChapterIndex = book2.getSpineCount() - 1;
        if (chapterIndex < maxChapterIndex) {
            chapterIndex += 1;
            pageIndex = 0;
            pageView.refreshPage();
            saveProgress();
            isUserFlipping = true;
            startUserFlipTimer();
            notifyPlayerPage();
        }
    }

    @Override
    public int getPageCount() {
        int pos = pageIndex < 0 ? 0 : pageIndex;
        EPubPage page = ListUtils.getItem(pageCache.get(chapterIndex), pos);
        return page == null ? 0 : page.mProgressInt;
    }

    @Override
    public void setTextSize(float progress, LinearLayout scrubView, TextView titleView, TextView progressView) {
        StreamEPubBook book2 = this.book2;
        EPubCatalog catalog = book2.getCatalog();
        if (catalog == null) {
            return;
        }
        List<EPubCatalogItem> catalogItems = catalog.flat();
        if (ListUtils.isEmpty(catalogItems)) {
            return;
        }
        int index = (int) (catalogItems.size() - 1) * (int) progress / 100;
        scrubCatalogItem = ListUtils.getItem(catalogItems, index);
        if (scrubCatalogItem == null) {
            return;
        }
        scrubView.setVisibility(View.VISIBLE);
        titleView.setText(scrubCatalogItem.text);
        progressView.setText(new DecimalFormat("#.#").format(progress) + "%");
    }

    @Override
    public void setTextSize(float textSize) {
        if (scrubCatalogItem == null) {
            return;
        }
        EPubCatalogItem item = scrubCatalogItem;
        scrubCatalogItem = null;
        isUserFlipping = true;

        book2.parseCatalogContent(item)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<EPubDTO<IntPair>>() {
                    @Override
                    public void accept(EPubDTO<IntPair> dto) throws Exception {
                        if (!dto.success()) {
                            isUserFlipping = false;
                            return;
                        }
                        chapterIndex = dto.data.first;
                        List<EPubPage> pages = pageCache.get(chapterIndex);
                        charOffset = dto.data.second;
                        // Without a cached list the page is left unresolved, and the chapter is
                        // either cut or sent to the download path.
                        if (pages != null) {
                            pageIndex = EPubPage.getPageIndex(pages, charOffset);
                        } else {
                            pageIndex = -1;
                            if (!needsDownload(book, book2, chapterIndex, chargeInfo)) {
                                preloadChapter(book2, chapterIndex);
                            } else {
                                loadChapter(false, false);
                            }
                        }
                        saveProgress();
                        pageView.refreshProgress();
                        pageView.refreshPage();
                        notifyPageChanged();
                        Pair<Boolean, Boolean> pair = getStateFlags();
                        fragment.setMenuState(pair.first, pair.second);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) throws Exception {
                        isUserFlipping = false;
                    }
                });
    }

    @Override
    public void downloadBook(BackEventHandler listener) {
        if (book.getType() == 4) {
            // 本地书籍
            return;
        }
        if (book2.getBookStatus() == 2 && chargeInfo == null) {
            // 全本已下载且没有计费信息
            return;
        }
        PurchaseCallback callback = new PurchaseCallback() {
            @Override
            public void onSuccess() {
                loadCachedBook();
            }

            @Override
            public void onFailed(int reason) {

            }
        };
        Book bookToBuy = (Book) book;
        new EpubPurchaseDialog((HMBaseActivity) listener.getActivity(), bookToBuy, "加载出错", "5", callback).show();
    }

    private void onPendingAction() {
    }

    /**
     * The fragment's download button gets true only when the whole file is stored and no charge
     * info is held.
     */
    private void updateChargeState() {
        boolean chargeEnabled = book2.getBookStatus() == 2 && chargeInfo == null;
        fragment.setDownloadButton(chargeEnabled);
    }

    /**
     * Requires the whole-book file. book2 is rebuilt with status 2, then prepared with its catalog
     * parsed on the io scheduler. On success every cache is cleared, the current chapter is cut
     * and the view reloads. TtsPlaybackSource is attached to the new book2 whether preparing
     * succeeded or not.
     */
    private void loadCachedBook() {
        File file = AudioStorage.getBookFile(true, book.getBookId());
        if (!file.exists()) {
            return;
        }
        chargeInfo = null;
        // This call still reads the old book2. The second call, after the rebuild, reads the new
        // one.
        updateChargeState();
        book2 = EPubBookFactory.create((Book) book, file.getAbsolutePath(), true);
        book2.setBookStatus(2);
        updateChargeState();
        book2.prepare()
                .flatMap(new Function<EPubError, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(EPubError error) throws Exception {
                        if (error.success()) {
                            boolean succeed = book2.parseCatalogSync();
                            Logging.d(TAG, "解析目录结果：" + succeed);
                            if (succeed) {
                                EPubCatalog catalog = book2.getCatalog();
                                if (catalog != null) {
                                    catalog.flat();
                                }
                            }
                        }
                        return Observable.just(error.success());
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean succeed) throws Exception {
                        if (succeed) {
                            pageCache.clear();
                            clearAllBookmarks();
                            failedChapters.clear();
                            pageIndex = -1;
                            preloadChapter(book2, chapterIndex);
                            pageView.reloadPages();
                            if (autoOpenPending) {
                                autoOpenPending = false;
                                onPendingAction();
                            }
                        }
                        TtsPlaybackSource.attachBook(book, book2);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        TtsPlaybackSource.attachBook(book, book2);
                    }
                });
    }

    @Override
    public void onRenderStart(PageRenderer renderer) {
        loadChapter(false, true);
    }

    @Override
    public void onRenderEnd(PageRenderer renderer) {
        if (getBookState() == 4) {
            prepare();
        }
    }

    @Override
    public void onRenderDone(PageRenderer renderer) {
        if (pageLoader != null) {
            pageLoader.onOpenAudioPage();
        }
    }

    @Override
    public void onImageClick(PageRenderer renderer, final Bitmap bitmap, final String url, RectF
            rectF) {
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }
        RectF rect = new RectF(rectF);
        readerView.mapToScreen(rect, renderer);
        int left = (int) rect.left;
        int top = (int) rect.top;
        int right = (int) rect.right;
        int bottom = (int) rect.bottom;
        ImagePreviewDialog.ImageSource source = new ImagePreviewDialog.ImageSource() {
            @Override
            public Bitmap decode() {
                Bitmap bmp = EPubUtils.decodeImage(book2, url);
                return bmp;
            }

            @Override
            public void release(Bitmap image) {
                if (image == null || image == bitmap) {
                    return;
                }
                image.recycle();
            }
        };
        new ImagePreviewDialog(context, source, left, top, right - left, bottom - top).show();
    }

    @Override
    public void onLinkClick(PageRenderer renderer, HMLink link) {
        Toast.makeText(HMApp.getApp(), "点击了超链接", Toast.LENGTH_SHORT).show();
        HMHyperlink hyperlink = link.mLink;
        if (hyperlink.mIsTheSameFile) {
            // 同一文件内
            if (StringUtils.isBlank(link.mId)) {
                if (pageIndex == 0) {
                    // 新老页码一致，不进行刷新
                    return;
                }
                pageIndex = 0;
                pageView.reloadPages();
            } else {
                int newIndex = EPubPage.getPageIndex(pageCache.get(chapterIndex), link.mId);
                if (newIndex == pageIndex) {
                    return;
                }
                pageIndex = newIndex;
                pageView.reloadPages();
            }
        } else {
            // 跳到其它文件
            int spineIndex = book2.getSpineIndexFromLink(hyperlink);
            if (spineIndex < 0) {
                // 找不到对应的章节
                return;
            } else if (spineIndex == chapterIndex) {
                if (StringUtils.isBlank(link.mId)) {
                    if (pageIndex == 0) {
                        return;
                    }
                    pageIndex = 0;
                    pageView.reloadPages();
                } else {
                    int newIndex = EPubPage.getPageIndex(pageCache.get(chapterIndex), link.mId);
                    if (newIndex == pageIndex) {
                        return;
                    }
                    pageIndex = newIndex;
                    pageView.reloadPages();
                }
            } else {
                List<EPubPage> pages = pageCache.get(spineIndex);
                if (ListUtils.isNotEmpty(pages)) {
                    pageIndex = EPubPage.getPageIndex(pages, link.mId);
                    chapterIndex = spineIndex;
                    pageView.reloadPages();
                }
            }
        }
        saveProgress();
    }

    @Override
    public void onIntentReceived(Intent intent, Book book, int chargeTag) {
        if (!TextUtils.equals(book.getBookId(), this.book.getBookId())) {
            return;
        }
        EpubChargeInfo info = EpubChargeParser.parseChargeInfo(intent);
        if (info != null) {
            pageIndex = 0;
            chargeInfo = info;
            updateChargeState();
        }
        loadChapter(true, true);
    }

    /**
     * The chapter is one-based. An uncut chapter gets pageIndex -1, so the cut resolves from
     * charOffset. The flip flag and timer make the player follow 800 ms later.
     */
    public void jumpToOffset(int chapterIndex, int charOffset) {
        boolean sameChapter = this.chapterIndex == chapterIndex - 1;
        this.chapterIndex = chapterIndex - 1;
        this.charOffset = charOffset;
        List<EPubPage> pages = pageCache.get(this.chapterIndex);
        int pageIndex;
        if (ListUtils.isEmpty(pages)) {
            pageIndex = -1;
        } else {
            pageIndex = EPubPage.getPageIndex(pages, charOffset);
            // When the chapter and page are unchanged, the method returns without saving or
            // refreshing.
            if (sameChapter && pageIndex == this.pageIndex) {
                return;
            }
        }
        this.pageIndex = pageIndex;
        saveProgress();
        isUserFlipping = true;
        startUserFlipTimer();
        pageView.refreshPage();
    }

    /**
     * Where the chapter's text starts in the offsets the search presenter uses. The presenter
     * searches each spine item's own text, so this is 0.
     */
    public int getChapterOffset(int chapter) {
        return 0;
    }

    public static final boolean isEPubModel(BookReadModel model) {
        return model != null && model instanceof EPubBookChapterModel;
    }
    /**
     * Reports entry into the zero-based chapter. Because && binds tighter than ||, play is true
     * for state 4 or 3, or for state 5 with pause cause 0.
     */
    private void notifyPlayerPage() {
        PlayerService service = HMApp.getPlayer();
        boolean play = false;
        if (service != null) {
            int mode = service.getPauseCause();
            int state = service.getState();
            if (state == 4 || state == 3 || state == 5 && mode == 0) {
                play = true;
            }
        }

        BookReadStat.reportEnterNewChapter(fragment.getPagePath(), book, chapterIndex, fragment.getArguments(), play);
    }

    /**
     * Holds the model only weakly, so a pending delayed message does not keep it reachable.
     * Messages that arrive after it has been collected are dropped.
     */
    private static class PageHandler extends Handler {
        private WeakReference<EPubBookChapterModel> ref;

        public PageHandler(EPubBookChapterModel owner) {
            ref = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            EPubBookChapterModel owner = ref.get();
            if (owner == null)
                return;

            switch (msg.what) {
                case MSG_PUT_PLAY_POSITION: {
                    owner.tryPlayPosition(true);
                }
                break;
                default:
                    break;
            }
        }
    }


}
