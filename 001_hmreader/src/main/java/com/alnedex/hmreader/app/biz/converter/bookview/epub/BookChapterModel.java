/*
 * Connects a reading fragment to a paged book view for text books, keeping the current position as
 * a 1-based chapter index and a 0-based page index. createLoadObservable resets the state, loads
 * the catalog and builds a chapter loader. The loader's callbacks put paginated chapters into a
 * small cache and restore the saved page. The view then asks getPrevPageNode, getCurrPageNode and
 * getNextPageNode for renderers, and calls flippedToPrevPage or flippedToNextPage, which move the
 * indices and prefetch the chapters on either side. Chapters still to be paid for are drawn as
 * purchase pages and can start tryBuyChapter, whose buying flag blocks flips until the payment
 * ends. Each page change also syncs the playback service, saves reading progress, reports
 * statistics and manages one cached end-of-chapter ad view per nearby chapter.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.epub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.imagepipeline.image.ImageInfo;
import com.iflytek.epub.bean.IntTriple;
import com.iflytek.lab.bean.Pair;
import com.iflytek.lab.bean.Range;
import com.iflytek.lab.dialog.AlertDialog;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.handler.Dispatch;
import com.iflytek.lab.util.CommonExecutor;
import com.iflytek.lab.util.CommonUtils;
import com.iflytek.lab.util.DateTimeUtil;
import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.NumberUtils;
import com.iflytek.lab.util.PreferenceUtils;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.util.ViewUtils;
import com.iflytek.lab.util.rx.RxUtils;
import com.iflytek.lab.widget.bookview.BookView;
import com.iflytek.lab.widget.bookview.PageRenderer;
import com.iflytek.sunflower.FlowerCollector;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.ad.AdLoader;
import com.alnedex.hmreader.app.ad.baidu.BaiduNativeADView;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.base.PageHost;
import com.alnedex.hmreader.app.base.BackEventHandler;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.BookProgress;
import com.alnedex.hmreader.app.bean.Bookmark;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.ICatalog;
import com.alnedex.hmreader.app.bean.ICatalogItem;
import com.alnedex.hmreader.app.bean.IChapter;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.book.catalog.bookmark.repository.BookmarkRepository;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.CatalogRepository;
import com.alnedex.hmreader.app.biz.book.domain.BaseTextChapter;
import com.alnedex.hmreader.app.biz.book.domain.BookRecommendation;
import com.alnedex.hmreader.app.biz.book.domain.Font;
import com.alnedex.hmreader.app.biz.book.domain.TextChapter;
import com.alnedex.hmreader.app.biz.book.reading.BookReadException;
import com.alnedex.hmreader.app.biz.book.reading.presenter.ChapterPlaybackLoader;
import com.alnedex.hmreader.app.biz.book.reading.player.tip.ReadingAdHelper;
import com.alnedex.hmreader.app.biz.book.reading.grep.callback.TextGrepCallback;
import com.alnedex.hmreader.app.biz.book.reading.search.GrepSearchNavigator;
import com.alnedex.hmreader.app.biz.book.reading.grep.TextGrepPresenter;
import com.alnedex.hmreader.app.biz.book.reading.service.ChapterHelper;
import com.alnedex.hmreader.app.biz.book.reading.service.PlaybackOffsetHelper;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayQueue;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayerService;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadFragment;
import com.alnedex.hmreader.app.biz.book.reading.ui.ErrorCorrectionActivity;
import com.alnedex.hmreader.app.biz.book.reading.ui.widget.CatalogPanel;
import com.alnedex.hmreader.app.biz.book.reading.ui.widget.ChapterTipHelper;
import com.alnedex.hmreader.app.biz.book.reading.ui.shelf.ReadBookView;
import com.alnedex.hmreader.app.biz.book.readstat.BookReadStat;
import com.alnedex.hmreader.app.biz.book.stat.ListenStat;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.config.AdSwitch;
import com.alnedex.hmreader.app.biz.config.BookConfigStore;
import com.alnedex.hmreader.app.biz.config.BookReadProgress;
import com.alnedex.hmreader.app.biz.config.ReadConfig;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.HMRenderer;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.BookPageRenderer;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.page.TextPageRenderer;
import com.alnedex.hmreader.app.biz.converter.bookview.model.ChapterRenderer;
import com.alnedex.hmreader.app.biz.shelf.ShelfManager;
import com.alnedex.hmreader.app.biz.user.callback.PurchaseCallback;
import com.alnedex.hmreader.app.biz.user.domain.OrderChapterInfo;
import com.alnedex.hmreader.app.biz.user.domain.VipStatus;
import com.alnedex.hmreader.app.biz.user.pay.callback.PayResultListener;
import com.alnedex.hmreader.app.biz.user.pay.ui.dialog.TxtPurchaseDialog;
import com.alnedex.hmreader.app.biz.user.vip.VipPriceCalculator;
import com.alnedex.hmreader.app.biz.user.vip.callback.VipOpenCallback;
import com.alnedex.hmreader.app.biz.user.vip.callback.VipQueryCallback;
import com.alnedex.hmreader.common.storage.AudioStorage;
import com.alnedex.hmreader.common.util.ExceptionHandler;
import com.alnedex.hmreader.text.TextPage;
import com.alnedex.hmreader.text.TextStream;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * desc   :  {@link BookReadFragment} 和 {@link BookView} 之间的数据连接
 */

public class BookChapterModel extends BookReadModel implements BookView.IOnPageFlipStateChangedListener {

    /**
     * Built by initChapterLoader after the catalog loads successfully, and released by clearState
     * and release; loadChapterItem does nothing while this is null.
     */
    private ChapterLoader chapterLoader;
    /**
     * Tip handle returned by ChapterTipHelper.show and passed back on the next call so the helper
     * can reuse it; setListener resets it to null.
     */
    private ReadingAdHelper sideDialog;
    /**
     * Chapter N of this class is item N - 1 of the catalog, so chapter 1 is item 0.
     */
    private ICatalog<ICatalogItem> catalog;
    /**
     * Chapter last seen by onPageChanged; together with savedPageIndex it is what the delayed
     * message in uiHandler syncs the player to.
     */
    private IChapter lastChapter;
    /**
     * Character range of the sentence being played, inside chapter playingChapterIndex;
     * getPlayingRange hands it out for that chapter alone.
     */
    private Range playingRange;

    /**
     * Both indices are -1 until a position is known; restorePageIndex acts only while
     * currentPageIndex is below zero.
     */
    private int currentChapterIndex = -1;
    private int currentPageIndex = -1;
    /**
     * Set to -1 by a backward flip or previous-chapter jump, to 1 by a forward one, and to 0 by
     * clearState; load callbacks treat any value other than 0 or 1 as "arrived from behind" and
     * open the chapter on its last page.
     */
    private int flipDirection = 0;
    /**
     * Type given to the renderer built or updated most recently; clearState puts it back to 0.
     */
    private int renderType = 0;
    //正在播放的章节序号
    private int playingChapterIndex = -1;
    /**
     * Page index captured by onPageChanged together with lastChapter, used by the delayed player
     * sync.
     */
    private int savedPageIndex = -1;
    /**
     * Character offset within the current chapter; it seeds restorePageIndex (a negative value
     * means use the read percentage), picks the page when the open mode is 2, and is the start
     * point handed to the playback queue.
     */
    private int chapterOffset;
    private int sentenceOffset;

    private boolean chapterLoaded = true;
    /**
     * One-shot flag: checkCoverPage clears it the first time it switches to the cover, so the
     * cover is not forced again after that.
     */
    private boolean autoNext = true;
    /**
     * True while the cover page before chapter 1 is shown; the indices then stay at chapter 1,
     * page 0.
     */
    private volatile boolean onCoverPage;
    /**
     * Set by tryBuyChapter and cleared by each payment callback; while true the flip queries
     * return 2 and the flip handlers throw.
     */
    private volatile boolean buying = false;

    //正文尾页广告缓存
    private SparseArray<BaiduNativeADView> adViews = new SparseArray<>();
    /**
     * Bitmap snapshot of each chapter's ad view, keyed like adViews; trimAdCache and clearAds
     * recycle them.
     */
    private SparseArray<Bitmap> pageBitmaps = new SparseArray<>();
    /**
     * Ad view of the current chapter, if any; replaced views are detached from adContainer on the
     * main thread.
     */
    private BaiduNativeADView adView;
    private ViewGroup adContainer;
    /**
     * Read from online parameters in the constructor; Boolean.parseBoolean gives false for null or
     * for any text other than "true" in any case.
     */
    private boolean adWithTitle, adAlignBottom;

    /**
     * Runs ad-view removal and attachment on the main thread, whatever thread loadLastPageAd and
     * clearAds are called from.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Worked cases: a blocked Book gives 9; otherwise a book charged as a whole gives 3 and any
     * other gives 4. A book that is not a Book instance skips the blocked check.
     */
    private static int getRenderType(IBook book) {
        return book instanceof Book && ((Book) book).isBlocked() ? 9 : book.isChargeByBook() ? 3 : 4;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds this model, so
     * construction must happen on a looper thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // lastChapter and savedPageIndex are read when the message is handled, so the
                    // sync uses the latest position, not the one at scheduling time.
                    syncPlayer(lastChapter, savedPageIndex);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Cached paginated chapters keyed by chapter index; putChapter keeps those within two chapters
     * of the current one.
     */
    private SparseArray<BaseTextChapter> chapters = new SparseArray<>();
    /**
     * Placeholder and purchase renderers keyed by chapter index, reused when the view asks again
     * for the same chapter; text page renderers are built fresh and not stored here.
     */
    private SparseArray<HMRenderer> renderers = new SparseArray<>();
    /**
     * Holds at most the last loader result from handleLoadResult; tryBuyChapter empties it.
     */
    private SparseArray<ChapterRenderer> pendingRenderers = new SparseArray<>();

    private HMBaseActivity activity;

    /**
     * Registers itself as the view's flip listener; release removes that registration again.
     */
    public BookChapterModel(HMBaseActivity activity, BookReadFragment fragment, IBook book, ReadBookView readBookView) {
        super(fragment, book, readBookView);
        readerView.addPageFlipListener(this);
        adContainer = null;
        adWithTitle = Boolean.parseBoolean(FlowerCollector.getOnlineParams(activity, "book_last_page_ad_with_title"));
        adAlignBottom = Boolean.parseBoolean(FlowerCollector.getOnlineParams(activity, "book_last_page_ad_align_bottom"));
        this.activity = activity;
    }

    /**
     * Returns null when the current chapter is not cached, is a pay chapter, or the page index is
     * out of range.
     */
    @Override
    public BookPageRenderer getRenderer() {
        return getCurrentPageInfo();
    }

    @Override
    public IChapter getCurrentChapterInfo() {
        return getCurrentTextChapter();
    }

    @Override
    public void setAutoNext(boolean autoNext) {
        this.autoNext = autoNext;
    }

    /**
     * Refreshes the view only when the visible page can show part of the old or new highlight, to
     * avoid a redraw for every sentence. When the chapter and range are unchanged, only the offset
     * is updated. chapterIndexOffset = current minus playing, so 1 means the sentence belongs to
     * the chapter before the visible one and -1 to the one after.
     */
    private void setPlayingRange(Range range, int playingIndex, int offset, int titleLength) {
        playingTitleLength = titleLength;
        if (playingIndex == this.playingChapterIndex && this.playingRange != null && this.playingRange.equals(range)) {
            this.sentenceOffset = offset;
            return;
        }
        Range oldRange = this.playingRange;
        this.playingRange = range;
        this.sentenceOffset = offset;
        this.playingChapterIndex = playingIndex;
        int chapterIndexOffset = currentChapterIndex - playingIndex;
        int flippingType = readerView.getFlipState();
        boolean updatePage = false;
        // Clearing the range redraws only if something was highlighted before.
        if (range == null) {
            updatePage = oldRange != null;
        } else if (chapterIndexOffset == 1 && currentPageIndex == 0 && flippingType == 2) {
            // Visible page is page 0 of the next chapter while the flip state is 2: redraw when
            // the sentence's last character (end - 1, end being exclusive) falls on the playing
            // chapter's last page, the page adjacent to the visible one.
            BaseTextChapter playingChapter = getChapter(playingIndex);
            if (playingChapter != null && !TextChapter.isPayChapter(book, playingChapter)) {
                int lastPageIndex = playingChapter.getTextPagesCount() - 1;
                int pageIndex = playingChapter.offset2TextPageIndex(range.end - 1);
                updatePage = pageIndex == lastPageIndex;
            }
        } else if (chapterIndexOffset == -1 && flippingType == 1) {
            // Sentence is in the next chapter and the flip state is 1: redraw when the current
            // page is the last of its chapter and the sentence starts on page 0 of the playing
            // chapter.
            BaseTextChapter currentChapter = getChapter(currentChapterIndex);
            BaseTextChapter playingChapter = getChapter(playingIndex);
            if (currentChapter != null && !TextChapter.isPayChapter(book, currentChapter)
                    && playingChapter != null && !TextChapter.isPayChapter(book, playingChapter)) {
                int currentChapterPageCount = currentChapter.getTextPagesCount();
                int playingChapterFirstPage = playingChapter.offset2TextPageIndex(range.start);
                updatePage = currentPageIndex == (currentChapterPageCount - 1) && playingChapterFirstPage == 0;
            }
        } else if (chapterIndexOffset == 0) {
            // Same chapter, example current page 4: redraw if the range starts or ends on page 4,
            // spans from page 3 to 5, ends on page 3 while the flip state is 2, or starts on page
            // 5 while the flip state is 1.
            BaseTextChapter chapter = getChapter(currentChapterIndex);
            if (chapter != null && !TextChapter.isPayChapter(book, chapter)) {
                int pageIndexBegin = chapter.offset2TextPageIndex(range.start);
                int pageIndexEnd = chapter.offset2TextPageIndex(range.end - 1);
                if (pageIndexEnd == currentPageIndex || pageIndexBegin == currentPageIndex) {
                    updatePage = true;
                } else if (pageIndexEnd > currentPageIndex && pageIndexBegin < currentPageIndex) {
                    updatePage = true;
                } else if (pageIndexEnd == (currentPageIndex - 1) && flippingType == 2) {
                    updatePage = true;
                } else if (pageIndexBegin == (currentPageIndex + 1) && flippingType == 1) {
                    updatePage = true;
                }
            }
        }
        if (updatePage) {
            readerView.refresh();
        }
    }

    @Override
    public Range getPlayingRange(int index) {
        return index != playingChapterIndex ? null : playingRange;
    }

    @Override
    public int getChapterNameLength(int index) {
        int nameLength = 0;
        if (catalog != null) {
            try {
                ICatalogItem catalogItem = catalog.get(index - 1);
                if (null != catalogItem)
                    nameLength = StringUtils.length(catalogItem.getName());
            } catch (Throwable e) {
            }
        }
        return nameLength;
    }

    @Override
    public int getCurrentChapter() {
        return currentChapterIndex;
    }

    @Override
    public int getCurrentOffset() {
        return currentPageIndex;
    }

    @Override
    protected Observable<Boolean> createLoadObservable() {
        clearState();
        currentChapterIndex = book.getProgress().getLastReadChapterIndex();
        chapterOffset = book.getProgress().getLastReadChapterOffset();
        return CatalogRepository.with(book)
                .loadCatalog(book).flatMap(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return onCatalogLoaded((DTO) o);
                    }

                    public ObservableSource<Boolean> onCatalogLoaded(DTO<ICatalog> catalogDTO) throws Exception {
                        catalog = catalogDTO.data;
                        // 进度中的章节超出目录范围时回到第一章
                        if (catalogDTO.data != null && ListUtils.isNotEmpty(catalogDTO.data.getCatalog())
                                && currentChapterIndex > catalogDTO.data.size() - 1 + 1) {
                            // Example: a 10-item catalog with saved chapter 12 falls back to
                            // chapter 1, offset 0; saved chapter 10 is kept.
                            currentChapterIndex = 1;
                            chapterOffset = 0;
                        }
                        // Without a successful result no loader is built, so later loadChapterItem
                        // calls only log.
                        if (catalogDTO.success()) {
                            initChapterLoader();
                        }
                        return Observable.just(catalogDTO.success()
                                && ListUtils.isNotEmpty(catalogDTO.data.getCatalog()));
                    }
                });
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        super.onVisibilityChanged(isVisible);
        updateChapterName();
    }

    @Override
    protected TextGrepPresenter createTextGrepPresenter() {
        TextGrepPresenter navigator;
        if (book != null && catalog != null) {
            navigator = new GrepSearchNavigator(book, catalog, currentChapterIndex);
            navigator.setCallback(new TextGrepCallback() {
                @Override
                public void onPositionFound(boolean isChapterChanged, IntTriple searchResult) {
                    // The triple carries chapter index, start and end of the match; the range is
                    // shifted by the chapter name length before jumping.
                    int chapterIndex = searchResult.mFirst;
                    int nameLength;
                    // The name comes from the chapter on screen when it has one; the catalog entry
                    // of the found chapter is used only when that name is blank.
                    String chapterName = null;
                    BaseTextChapter chapter = getCurrentTextChapter();
                    if (chapter != null) chapterName = chapter.getChapterInfo().getName();
                    if (StringUtils.isBlank(chapterName) && catalog != null && chapterIndex <= catalog.size()) {
                        ICatalogItem catalogItem = catalog.get(chapterIndex - 1);
                        if (catalogItem != null) chapterName = catalogItem.getName();
                    }
                    nameLength = StringUtils.length(chapterName);
                    Range originRange = new Range(searchResult.mSecond, searchResult.mThird);
                    Range range = new Range(originRange).subOffset(nameLength);
                    //定位到位置
                    jumpToRange(chapterIndex, range);
                }

                @Override
                public void onNoMore(boolean isNext) {
                    if (isNext) {
                        fragment.showToast("没有下一个了");
                    } else {
                        fragment.showToast("没有上一个了");
                    }
                }

                @Override
                public void onMatchSelected(int chapterIndex, String chapterName, boolean isChanged) {

                }

                @Override
                public void onSearchFailed() {
                    fragment.showToast("搜索失败，请稍后重试");
                }
            });
        } else {
            navigator = null;
        }
        return navigator;
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (readerView != null) {
            try {
                if (getBookState() == 3) {
                    int sentenceStart = intent.getIntExtra("sentence.start", 0);
                    int sentenceEnd = intent.getIntExtra("sentence.end", 0);
                    int titleLength = intent.getIntExtra("key.title.length", 0);
                    // A missing chapter extra defaults to chapter 1 and the other extras to 0.
                    playingChapterIndex = intent.getIntExtra("text.chapter.index", 1);
                    sentenceOffset = intent.getIntExtra("sentence.offset", 0);
                    setPlayingRange(new Range(sentenceStart, sentenceEnd), playingChapterIndex, sentenceOffset, titleLength);
                    if (playingRange != null && sentenceOffset >= 0) {
                        TextStream stream = getTextStream();
                        //判断当前页是否最后一页
                        if (stream != null && !ListUtils.isEmpty(stream.pages) && !(isLastChapter() && isLastPage())) {
                            int chapterIndex0 = getCurrentChapter();
                            int chapterPage0 = getCurrentOffset();
                            boolean needRefresh = false;
                            // Reloads only when the view is at rest (flip state 0). Chapter 0
                            // reloads; the same chapter reloads when the sentence begins on the
                            // next page; playback in the following chapter reloads too.
                            if (readerView.getFlipState() == 0) {
                                // The sentence offset includes the title, so the title length is
                                // taken off before mapping it to a page.
                                int sentencePage = stream.offsetToPageIndex(sentenceOffset - titleLength);
                                if (chapterIndex0 == 0) {
                                    needRefresh = true;
                                } else if (chapterIndex0 == playingChapterIndex) {
                                    needRefresh = sentencePage == chapterPage0 + 1;
                                } else if (playingChapterIndex == chapterIndex0 + 1) {
                                    needRefresh = true;
                                }
                            }
                            if (needRefresh) {
                                readerView.reloadPages();
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                ExceptionHandler.report("error.read.book",
                        new RuntimeException("setPlayingRange闪退: TEXT: bookType=" + book.getType(), e));
            }

        }
    }

    @Override
    public void onChapterReady() {
        playingRange = null;
        readerView.refresh();
    }

    public BaseTextChapter getCurrentTextChapter() {
        return chapters.get(currentChapterIndex);
    }

    @Override
    public void onViewAttached(View anchor) {
        TextPageRenderer pageInfo = getCurrentPageInfo();
        if (pageInfo == null || !(pageInfo instanceof TextPageRenderer)) return;
        int offset = ((TextPageRenderer) pageInfo).getStartOffset();
        BaseTextChapter chapter = getCurrentTextChapter();
        if (chapter == null || TextChapter.isPayChapter(book, chapter)) return;
        int total = chapter.getContent().length();
        Bookmark bookmark = new Bookmark();
        bookmark.setBookId(book.getBookId());
        // The chapter index is parsed from its string form; an unparsable value gives -1.
        int chapterIndex = NumberUtils.parseInt(chapter.getChapterInfo().getChapterIndex(), -1);
        bookmark.setChapterIndex(chapterIndex);
        String name = chapter.getChapterInfo().getName();
        // A blank chapter name falls back to the catalog entry for that chapter.
        if (StringUtils.isBlank(name) && catalog != null && ListUtils.isNotEmpty(catalog.getCatalog())) {
            ICatalogItem catalogItem = ListUtils.getItem(catalog.getCatalog(), chapterIndex - 1);
            if (catalogItem != null && !StringUtils.isBlank(catalogItem.getName())) {
                name = catalogItem.getName();
            }
        }
        bookmark.setChapterName(name);
        bookmark.setOffset(offset);
        bookmark.setTotal(total);
        // The label is the sentence at the bookmark offset when one is found, otherwise it is left
        // unset.
        String sentence = chapter.getSentenceByOffset(offset);
        if (sentence != null)
            bookmark.setLabel(sentence);
        BookmarkRepository.getInstance().add(bookmark).subscribe();
        addBookmark(bookmark, chapterIndex);
        readerView.refresh();
        fragment.onBookmarkAdded();
    }

    @SuppressLint("CheckResult")
    @Override
    public void onViewDetached(View anchor) {
        TextPageRenderer pageInfo = getCurrentPageInfo();
        if (pageInfo == null) return;
        TextPageRenderer textPageInfo = (TextPageRenderer) pageInfo;
        int chapterIndex = textPageInfo.getChapterIndex();
        int startOffset = textPageInfo.getStartOffset();
        int endOffset = textPageInfo.getEndOffset();
        BookmarkRepository.getInstance().delete(book.getBookId(), chapterIndex, startOffset, endOffset)
                .subscribe(RxUtils.doNothong(), RxUtils.noThrow());
        boolean fit = removeBookmarksInRange(chapterIndex, startOffset, endOffset);
        if (fit) {
            readerView.refresh();
        }
        fragment.onBookmarkDeleted();
    }

    @Override
    protected void onBookmarksLoaded(int chapterIndex) {
        if (chapterIndex == currentChapterIndex) {
            TextPageRenderer pageInfo = getCurrentPageInfo();
            if (pageInfo != null) {
                boolean hasBookmark = hasBookmarkInRange(currentChapterIndex, pageInfo.getStartOffset(), pageInfo.getEndOffset());
                Logging.d("BookMarkMM", "onLoadBookmarkComplete: hasBookmark = " + hasBookmark);
                fragment.setBookmarkVisible(hasBookmark);
            } else {
                Logging.d("BookMarkMM", "page is null");
            }
        }
    }

    /**
     * Returns null for chapters not loaded yet or evicted by putChapter.
     */
    public BaseTextChapter getChapter(int chapterIndex) {
        return chapters.get(chapterIndex);
    }

    @Override
    public boolean isCoverPage() {
        return onCoverPage;
    }

    /**
     * Null for a missing or pay chapter, so callers can treat "no text" as one case.
     */
    private TextStream getTextStream() {
        BaseTextChapter chapter = getCurrentTextChapter();
        return chapter == null || TextChapter.isPayChapter(book, chapter) ? null : chapter.getTextStream();
    }

    /**
     * Builds a new renderer on each call rather than caching one. Returns null when the chapter is
     * missing, is a pay chapter, has no pages, or currentPageIndex gives no page.
     */
    public TextPageRenderer getCurrentPageInfo() {
        TextPageRenderer textPageInfo = null;
        BaseTextChapter chapter = getCurrentTextChapter();
        if (chapter != null && !TextChapter.isPayChapter(book, chapter)) {
            TextStream textStream = chapter.getTextStream();
            if (textStream != null && !ListUtils.isEmpty(textStream.pages)) {
                TextPage textPage = ListUtils.getItem(textStream.pages, currentPageIndex);
                if (textPage != null) {
                    int chapterContentHeight = textPage.layout.contentHeight;
                    int pageHeight = textPage.layout.pageHeight;
                    int chapterTitleHeight = (int) ReadConfig.getInstance().titleHeight;
                    int textContentHeight = (int) ReadConfig.getInstance().getContentHeight(chapterContentHeight,
                            pageHeight);
                    ICatalogItem chapterInfo = chapter.getChapterInfo();
                    textPageInfo = new TextPageRenderer(textPage, chapter.getChapterNameLines(), textPage.layout.lineCount, chapterInfo.getChapterIndex(0), chapterInfo.getName());
                }
            }
        }

        return textPageInfo;
    }

    /**
     * Indices outside the chapter are ignored; with 8 pages, 7 is accepted and 8 or -1 are
     * dropped.
     */
    public void setPageIndex(int pageIndex) {
        BaseTextChapter chapter = getCurrentTextChapter();
        if (chapter == null || TextChapter.isPayChapter(book, chapter)) return;
        int pageCount = chapter.getTextPagesCount();
        if (pageIndex < 0 || pageIndex >= pageCount) {
            return;
        }
        currentPageIndex = pageIndex;
        if (readerView.getFlipMode() == 4) {
            readerView.reloadPages();
        } else {
            readerView.reloadPages();
        }
    }

    /**
     * Re-paginates to the view's current size and caches the chapter only when its parsed index is
     * valid.
     */
    private void prepareStreamPages(BaseTextChapter chapter) {
        if (chapter != null) {
            chapter.breakStreamPages(readerView.getPageWidth(), readerView.getPageHeight());
            int chapterIndex = NumberUtils.parseInt(chapter.getChapterInfo().getChapterIndex(), -1);
            if (TextChapter.isValidChapterIndex(chapterIndex)) {
                putChapter(chapterIndex, chapter);
            }
        }
    }

    @Override
    public int getFlipTypeToNextPage(int flippingType) {
        if (getBookState() != 3) return 0;

        if (catalog == null || ListUtils.isEmpty(catalog.getCatalog())) {
            return 2;
        }
        if (buying) {
            return 2;
        }
        if (onCoverPage) {
            // From the cover, flipping returns 1 only once chapter 1 is cached.
            IChapter chapter1 = chapters.get(1);
            return chapter1 != null ? 1 : 2;
        }
        if (catalog == null) {
            return 0;
        }
        int size = ListUtils.size(catalog.getCatalog());
        if (currentChapterIndex > size) {
            return 0;
        }
        // Example: a 20-chapter catalog, current chapter 20 with 6 pages: page 5 gives 0 and page
        // 4 gives 1; a missing or pay last chapter gives 0.
        if (currentChapterIndex == size) {
            BaseTextChapter chapter = chapters.get(currentChapterIndex);
            if (chapter == null || TextChapter.isPayChapter(book, chapter)) {
                return 0;
            }
            int pageCount = chapter.getTextPagesCount();
            if (currentPageIndex >= pageCount - 1) {
                return 0;
            } else {
                return 1;
            }
        }
        return 1;
    }

    @Override
    public int getFlipTypeToPrevPage(int flippingType) {
        if (getBookState() != 3) return 0;

        if (catalog == null || ListUtils.isEmpty(catalog.getCatalog())) {
            return 2;
        }
        if (buying) {
            return 2;
        }
        if (onCoverPage) {
            return 0;
        }
        if (currentPageIndex == 0) {
            return 1;
        }
        IChapter chapter = chapters.get(currentChapterIndex);
        // Any chapter after the first can flip back to the previous chapter; in chapter 1 a
        // missing or pay chapter gives 0.
        if (currentChapterIndex > 1) {
            return 1;
        } else if (chapter == null || TextChapter.isPayChapter(book, chapter)) {
            return 0;
        } else {
            if (currentPageIndex > -1) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Without a cached chapter the title comes from the catalog, and the progress text and
     * bookmark flag stay empty; a lookup error leaves the name null.
     */
    private void updateChapterName() {
        String chapterName = null;
        String progressText = null;
        boolean bookmarked = false;
        BaseTextChapter chapter = chapters.get(currentChapterIndex);
        if (chapter == null && catalog != null) {
            try {
                ICatalogItem catalogItem = catalog.get(currentChapterIndex - 1);
                if (catalogItem != null) chapterName = catalogItem.getName();
            } catch (Throwable e) {
                chapterName = null;
            }
        } else if (null != chapter) {
            chapterName = chapter.getChapterInfo().getName();
            TextStream textStream = chapter.getTextStream();
            if (textStream != null) {
                TextPage textPage = ListUtils.getItem(textStream.pages, currentPageIndex);
                if (null != textPage) {
                    progressText = PageSummary.format(textPage);
                    bookmarked = hasBookmarkInRange(currentChapterIndex, textPage.getStartOffset(), textPage.getEndOffset());
                }
            }
        }
        fragment.setChapterTitle(chapterName, progressText, bookmarked);
    }

    @Override
    public void flippedToPrevPage(boolean finishImmediately, int flipType) {
        if (!isDataReady()) {
            throw new IllegalStateException("数据还没有准备好,不能调用flippedToPrevPage方法");
        }
        if (buying) {
            throw new IllegalStateException("有BUG: 正在购买,不能修改页面");
        }
        flipDirection = -1;
        int oldChapterIndex = currentChapterIndex, oldPageIndex = currentPageIndex;
        int newChapterIndex, newPageIndex;
        if (currentChapterIndex == 1 && currentPageIndex == 0) {
            //第一章第一页往前翻进入封面页
            currentPageIndex = 0;
            currentChapterIndex = 1;
            onCoverPage = true;
            newPageIndex = 0;
            newChapterIndex = 1;
        } else {
            BaseTextChapter chapter = chapters.get(currentChapterIndex);
            // A missing or pay chapter, or page 0, steps back one chapter (not below 1) and lands
            // on its last page; an uncached, pay or empty previous chapter gives page 0. Example:
            // chapter 4 page 0 with chapter 3 cached at 12 pages ends at chapter 3, page 11.
            if (chapter == null || TextChapter.isPayChapter(book, chapter) || currentPageIndex == 0) {
                StringBuilder logInfo = new StringBuilder();
                if (chapter == null) logInfo.append("chapter = null, ");
                else logInfo.append("chapter != null, ");
                if (TextChapter.isPayChapter(book, chapter)) logInfo.append("chapter pay, ");
                else logInfo.append("chapter NOT pay, ");
                if (currentPageIndex == 0) logInfo.append("currentPageIndex == 0, ");
                else logInfo.append("currentPageIndex != 0, ");
                // In chapter 1 the index stays at 1, so a missing or pay chapter 1 resets to page
                // 0.
                if (currentChapterIndex > 1) {
                    currentChapterIndex--;
                }
                BaseTextChapter previousChapter = chapters.get(currentChapterIndex);
                if (null == previousChapter || TextChapter.isPayChapter(book, previousChapter)) {
                    logInfo.append("111");
                    currentPageIndex = 0;
                } else {
                    int pageCount = previousChapter.getTextPagesCount();
                    if (pageCount > 0) {
                        logInfo.append("222");
                        currentPageIndex = pageCount - 1;
                    } else {
                        logInfo.append("333");
                        currentPageIndex = 0;
                    }
                }
                logPageChange(oldChapterIndex, oldPageIndex, "flippedToPrevPage1", logInfo.toString());
            } else {
                currentPageIndex--;
                logPageChange(oldChapterIndex, oldPageIndex, "flippedToPrevPage2", "");
            }
            newChapterIndex = currentChapterIndex;
            newPageIndex = currentPageIndex;
        }
        // A flip that finished immediately passes false as needSyncPlayer, so the player is synced
        // only for flips that did not.
        notifyPageChanged(oldChapterIndex, oldPageIndex, newChapterIndex, newPageIndex, true, !finishImmediately, false);
        // After the move: prefetch neighbours, drop ads more than one chapter away, load this
        // chapter's ad, then refresh the title.
        loadAdjacentChapters();
        trimAdCache();
        loadLastPageAd();
        updateChapterName();
    }

    @Override
    public void flippedToNextPage(boolean finishImmediately, int flipType) {
        if (!isDataReady()) {
            throw new IllegalStateException("数据还没有准备好,不能调用flippedToNextPage方法");
        } else if (buying) {
            Logging.e("HMBookChapterModel", "有BUG: 正在购买,不能修改页面");
            throw new IllegalStateException("有BUG: 正在购买,不能修改页面");
        }

        flipDirection = 1;
        int oldChapterIndex, oldPageIndex;
        if (!onCoverPage) {
            oldChapterIndex = currentChapterIndex;
            oldPageIndex = currentPageIndex;
            BaseTextChapter chapter = chapters.get(currentChapterIndex);
            if (chapter != null && !TextChapter.isPayChapter(book, chapter)) {
                int pageCount = chapter.getTextPagesCount();
                if (currentPageIndex < pageCount - 1) {
                    currentPageIndex++;
                } else {
                    currentChapterIndex++;
                    currentPageIndex = 0;
                }
            } else {
                currentChapterIndex++;
                currentPageIndex = 0;
            }
        } else {
            // Leaving the cover reports chapter 0, page 0 as the old position; onPageChanged skips
            // the player sync when the old chapter is 0.
            currentChapterIndex = 1;
            currentPageIndex = 0;
            onCoverPage = false;
            oldPageIndex = 0;
            oldChapterIndex = 0;
        }
        notifyPageChanged(oldChapterIndex, oldPageIndex, currentChapterIndex, currentPageIndex, true, !finishImmediately, false);
        loadAdjacentChapters();
        trimAdCache();
        loadLastPageAd();
        updateChapterName();
    }

    @Override
    public PageRenderer getPrevPageNode(PageRenderer.IOnPageDataChangedListener listener) {
        if (!this.isDataReady()) {
            throw new IllegalStateException("书籍准备工作未完成，无法翻页");
        }
        BaseTextChapter chapter = chapters.get(currentChapterIndex);
        HMRenderer renderer;
        if (isFirstChapter() && isFirstPage()) {
            renderType = 7;
            renderer = HMRenderer.createForChapter(this, chapter, listener);
        } else {
            int previousChapterIndex;
            if (chapter != null && !TextChapter.isPayChapter(book, chapter)) {
                // A previous page in the same text chapter gets a fresh page renderer; any stored
                // placeholder for this chapter is dropped so it is not reused.
                if (currentPageIndex > 0) {
                    //上一页
                    renderType = 2;
                    int chapterIndex = currentChapterIndex;
                    int previousPageIndex = currentPageIndex - 1;
                    renderers.remove(chapterIndex);
                    updatePlayerQueue();
                    return HMRenderer.createForChapterPage(this, chapter, previousPageIndex, listener);
                }
                previousChapterIndex = currentChapterIndex - 1;
            } else {
                previousChapterIndex = currentChapterIndex - 1;
            }
            ICatalogItem previousItem = catalog.get(previousChapterIndex - 1);
            BaseTextChapter previousChapter = chapters.get(previousChapterIndex);
            // An uncached previous chapter gets a placeholder showing its catalog name, reused if
            // stored, and its load is requested.
            if (previousChapter == null) {
                //上一章节
                renderType = 1;
                renderer = renderers.get(previousChapterIndex);
                String name = previousItem == null ? null : previousItem.getName();
                if (renderer == null) {
                    renderer = HMRenderer.createForText(this, name, listener);
                    renderers.put(previousChapterIndex, renderer);
                } else {
                    // A reused renderer is switched back to the placeholder state before its text
                    // is replaced.
                    int oldType = renderer.swapDataState(1);
                    renderer.withTextContent(name);
                    Logging.d("HMBookChapterModel", "getPrevPageNode: oldStatus: " + oldType);
                }
                loadChapterItem(previousItem, false);
            } else if (TextChapter.isPayChapter(book, previousChapter)) {
                //待购买的章节
                renderType = getRenderType(book);
                // A previous chapter still to be paid for shows a purchase page at page 0, of the
                // type chosen by getRenderType.
                renderer = renderers.get(previousChapterIndex);
                if (renderer != null) {
                    renderer.updateState(renderType, previousChapter, 0);
                } else {
                    renderer = new HMRenderer(this, renderType).setChapter(previousChapter).withPageIndex(0)
                            .withViewConfig(this).withPageDataListener(listener);
                    renderers.put(previousChapterIndex, renderer);
                }
            } else {
                //上一章节最后一页
                renderType = 2;
                // The previous chapter is re-paginated to the view size before its last page is
                // computed, so a size change cannot leave a stale page count.
                previousChapter.breakStreamPages(readerView.getPageWidth(), readerView.getPageHeight());
                int lastPageIndex = previousChapter.getTextPagesCount() - 1;
                renderers.remove(previousChapterIndex);
                updatePlayerQueue();
                renderer = HMRenderer.createForChapterPage(this, previousChapter, lastPageIndex, listener);
            }
        }
        return renderer;
    }

    private static boolean isBookBlocked(IBook book) {
        return book instanceof Book ? ((Book) book).isBlocked() : false;
    }

    @Override
    public PageRenderer getNextPageNode(PageRenderer.IOnPageDataChangedListener listener) {
        if (!isDataReady()) {
            throw new IllegalStateException("数据还没有初始化完成");
        }

        int nextChapterIndex;
        BaseTextChapter chapter = chapters.get(currentChapterIndex);
        HMRenderer renderer;
        if (chapter == null) {
            if (onCoverPage) {
                nextChapterIndex = 1;
            } else {
                nextChapterIndex = currentChapterIndex + 1;
            }
        } else if (TextChapter.isPayChapter(book, chapter)) {
            if (onCoverPage) {
                nextChapterIndex = currentChapterIndex;
            } else {
                nextChapterIndex = currentChapterIndex + 1;
            }
        } else {
            int pageCount = chapter.getTextPagesCount();
            if (onCoverPage) {
                nextChapterIndex = 1;
            } else {
                int nextPageIndex = currentPageIndex + 1;
                // A next page inside the same text chapter returns right away with a fresh page
                // renderer.
                if (nextPageIndex < pageCount) {
                    //下一页
                    renderType = 2;
                    renderers.remove(currentChapterIndex);
                    Logging.d("HMBookChapterModel", "getNextPageNode: 数据准备完成");
                    renderer = HMRenderer.createForChapterPage(this, chapter, nextPageIndex, listener);
                    updatePlayerQueue();
                    return renderer;
                }
                nextChapterIndex = currentChapterIndex + 1;
            }
        }
        // Otherwise the next chapter is handled like in getPrevPageNode: placeholder plus load,
        // purchase page, or page 0 after re-pagination.
        ICatalogItem nextItem = catalog.get(nextChapterIndex - 1);
        BaseTextChapter nextChapter = chapters.get(nextChapterIndex);
        if (nextChapter == null) {
            //下一章节
            renderType = 1;
            renderer = renderers.get(nextChapterIndex);
            if (renderer == null) {
                String name = nextItem == null ? null : nextItem.getName();
                renderer = HMRenderer.createForText(this, name, listener);
                renderers.put(nextChapterIndex, renderer);
            }
            loadChapterItem(nextItem, false);
        } else if (TextChapter.isPayChapter(book, nextChapter)) {
            //待购买的章节
            renderType = getRenderType(book);
            renderer = renderers.get(nextChapterIndex);
            if (renderer != null) {
                renderer.updateState(renderType, nextChapter, 0);
            } else {
                renderer = new HMRenderer(this, renderType).setChapter(nextChapter).withPageIndex(0)
                        .withViewConfig(this).withPageDataListener(listener);
                renderers.put(nextChapterIndex, renderer);
            }
        } else {
            //下一章节第一页
            renderType = 2;
            nextChapter.breakStreamPages(readerView.getPageWidth(), readerView.getPageHeight());
            renderers.remove(nextChapterIndex);
            Logging.d("HMBookChapterModel", "getNextPageNode: 数据准备完成");
            updatePlayerQueue();
            renderer = HMRenderer.createForChapterPage(this, nextChapter, 0, listener);
        }
        return renderer;
    }

    @Override
    public boolean isDataReady() {
        return getBookState() != 0;
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight, int chapterId) {
    }

    @Override
    public PageRenderer getCurrPageNode(PageRenderer.IOnPageDataChangedListener listener) {
        if (!isDataReady()) {
            throw new IllegalStateException("数据还没有初始化完成");
        }
        HMRenderer renderer;
        if (onCoverPage) {
            renderType = 7;
            renderer = HMRenderer.createForChapter(this, chapters.get(1), listener);
        } else {
            int state = getBookState();
            if (state != 1 && catalog != null) {
                if (state == 4) {
                    renderType = 6;
                    renderer = HMRenderer.createForBlank(this, listener);
                } else {
                    // A chapter index below 1 is clamped to 1 before the catalog lookup, which
                    // uses index - 1.
                    if (currentChapterIndex < 1) {
                        currentChapterIndex = 1;
                    }
                    ICatalogItem catalogItem = catalog.get(currentChapterIndex - 1);
                    BaseTextChapter chapter = chapters.get(currentChapterIndex);
                    if (chapter == null) {
                        renderType = 1;
                        renderer = renderers.get(currentChapterIndex);
                        if (renderer == null) {
                            String name = catalogItem == null ? null : catalogItem.getName();
                            renderer = HMRenderer.createForText(this, name, listener);
                            renderers.put(currentChapterIndex, renderer);
                        }
                        loadChapterItem(catalogItem, false);
                    } else if (TextChapter.isPayChapter(book, chapter)) {
                        renderType = getRenderType(book);
                        renderer = renderers.get(currentChapterIndex);
                        // A stored purchase renderer means the page was asked for before, so the
                        // chapter is reloaded; the first time, a purchase starts instead unless
                        // flip mode is 4 or the book is blocked.
                        if (renderer != null) {
                            renderer.updateState(renderType, chapter, 0);
                            reloadChapter(chapter, currentChapterIndex, false);
                        } else {
                            renderer = new HMRenderer(this, renderType).setChapter(chapter).withPageIndex(0)
                                    .withViewConfig(this).withPageDataListener(listener);
                            renderers.put(currentChapterIndex, renderer);
                            if (readerView.getFlipMode() != 4 && !isBookBlocked(book)) {
                                tryBuyChapter(chapter, currentChapterIndex);
                            }
                        }
                    } else {
                        renderType = 2;
                        // A text chapter also refreshes the playback queue to this chapter before
                        // its page renderer is built.
                        updatePlayerQueue();
                        if (currentPageIndex == chapter.getTextPagesCount() - 1) {
                            renderer = HMRenderer.createForChapterPage(this, chapter, currentPageIndex, listener);
                        } else {
                            renderer = HMRenderer.createForChapterPage(this, chapter, currentPageIndex, listener);
                        }
                    }
                }
            } else {
                renderType = 1;
                renderer = HMRenderer.createForText(this, (String) null, listener);
            }
        }
        return renderer;
    }

    /**
     * Requests only while the book state is 3 and a loader exists; a null catalog item is reported
     * instead of loaded. fromNext comes back as the attachment in the loader callbacks.
     */
    private void loadChapterItem(ICatalogItem catalogItem, boolean fromNext) {
        if (isLoadingState() && chapterLoader != null) {
            if (catalogItem == null) {
                if (book != null) {
                    ExceptionHandler.report("error.read.book",
                            new BookReadException("看书异常，加载章节异常。书籍信息："
                                    + book.getName() + "(" + book.getBookId() + ")，章节index=" + currentChapterIndex));
                }
            } else {
                chapterLoaded = false;
                int chapterIndex = NumberUtils.parseInt(catalogItem.getChapterIndex(), -1);
                chapterLoader.load(book, catalogItem, Boolean.valueOf(fromNext));
                syncPlayerPosition(chapterIndex);
            }
        } else {
            Logging.e("jsmith", "书籍未准备好，无法加载章节内容");
        }
    }

    private void updateBookmarkAd(ChapterInfoResult result, int chapterIndex) {
    }

    /**
     * Returns the last result kept by handleLoadResult for that chapter, or null.
     */
    public ChapterRenderer getPendingRenderer(int chapterIndex) {
        return pendingRenderers.get(chapterIndex);
    }

    /**
     * Results for another book are dropped, and so are results once the state is 5. Each loaded
     * chapter is paginated to the current view size before use.
     */
    private void initChapterLoader() {
        chapterLoader = ChapterLoaderFactory.create(book, readerView, new ChapterLoadListener() {
            @Override
            public void onChapterLoaded(IBook loadedBook, ICatalogItem catalogItem, BaseTextChapter chapter, Object attachment) {
                if (loadedBook != BookChapterModel.this.book) {
                    Logging.e("jsmith", "书籍已变更，从服务端返回的章节数据不做处理");
                    return;
                }
                if (getBookState() == 5) {
                    Logging.d("HMBookChapterModel", "该model已经被销毁");
                    return;
                }
                chapter.breakStreamPages(readerView.getPageWidth(), readerView.getPageHeight());
                if (null != readerView.getHostContext() && IflyHelper.isCeshiChannel(readerView.getHostContext())) {
                    readerView.setDebugContent(chapter.getContent());
                }
                int chapterIndex = NumberUtils.parseInt(catalogItem.getChapterIndex(), -1);
                // First arrival of the current chapter while its page is unknown: restorePageIndex
                // picks the page, the chapter is cached, its placeholder dropped and the page
                // change reported.
                if (restorePageIndex(chapterIndex, chapter)) {
                    int oldChapterIndex = currentChapterIndex, oldPageIndex = currentPageIndex;
                    prepareStreamPages(chapter);
                    checkCoverPage(chapterIndex);
                    renderers.remove(currentChapterIndex);
                    readerView.reloadPages();
                    int newPageIndex = currentPageIndex;
                    updateChapterName();
                    notifyPageChanged(oldChapterIndex, oldPageIndex, currentChapterIndex, newPageIndex, false, false);
                } else {
                    // A chapter that is already cached is left as is.
                    if (chapters.get(chapterIndex) == null) {
                        putChapter(chapterIndex, chapter);
                        // Example, current chapter 5: a loaded chapter 7 keeps no renderer, while
                        // 4 or 6 have theirs updated.
                        if (Math.abs(currentChapterIndex - chapterIndex) >= 2) {
                            //非当前和相邻章节不做渲染处理
                            renderers.remove(chapterIndex);
                        } else {
                            HMRenderer renderer = renderers.get(chapterIndex);
                            int pageCount = chapter.getTextPagesCount();
                            boolean fromNext;
                            // For the current chapter the direction picks the page: arrival from
                            // behind opens the last page, otherwise open mode 2 uses chapterOffset
                            // and other modes page 0.
                            if (chapterIndex == currentChapterIndex && !onCoverPage) {
                                if (flipDirection != 0 && flipDirection != 1) {
                                    fromNext = false;
                                    if (currentPageIndex != pageCount - 1) {
                                        int oldChapterIndex = currentChapterIndex, oldPageIndex = currentPageIndex;
                                        // An empty chapter gives -1 here, clamped to page 0.
                                        int lastPageIndex = pageCount - 1;
                                        if (lastPageIndex < 0) {
                                            lastPageIndex = 0;
                                        }
                                        currentPageIndex = lastPageIndex;
                                        notifyPageChanged(oldChapterIndex, oldPageIndex, currentChapterIndex, lastPageIndex, false, (Boolean) attachment);
                                    }
                                } else {
                                    fromNext = true;
                                    int oldChapterIndex = currentChapterIndex, oldPageIndex = currentPageIndex;
                                    if (getOpenMode() == 2) {
                                        currentPageIndex = chapter.offset2TextPageIndex(chapterOffset);
                                        int newPageIndex = currentPageIndex;
                                        notifyPageChanged(oldChapterIndex, oldPageIndex, currentChapterIndex, newPageIndex, false, (Boolean) attachment);
                                        fromNext = false;
                                    } else if (currentPageIndex != 0) {
                                        currentPageIndex = 0;
                                        notifyPageChanged(oldChapterIndex, oldPageIndex, currentChapterIndex, 0, false, (Boolean) attachment);
                                    }
                                }
                            } else {
                                // A neighbour counts as reached from the front when it is at or
                                // after the current chapter.
                                fromNext = currentChapterIndex <= chapterIndex;
                            }
                            renderType = 2;
                            if (renderer != null) {
                                int pageIndex;
                                // Example, arrival from behind at a 9-page chapter: page 8; with 0
                                // pages, -1 becomes 0. Open mode 2 instead maps chapterOffset to
                                // its page.
                                if (getOpenMode() != 2) {
                                    //从后一章往前翻时显示该章节的最后一页
                                    if (fromNext) {
                                        pageIndex = 0;
                                    } else {
                                        pageIndex = pageCount - 1;
                                    }
                                    if (pageIndex < 0) pageIndex = 0;
                                } else {
                                    pageIndex = chapter.offset2TextPageIndex(chapterOffset);
                                }
                                renderer.updateState(renderType, chapter, pageIndex);
                            }
                            readerView.reloadPages();
                            updateChapterName();
                            updatePlayerQueue();
                            loadLastPageAd();
                        }
                    }
                    // Runs even when the chapter was already cached, so the cover can still appear
                    // on a first open.
                    checkCoverPage(chapterIndex);
                }
            }

            @Override
            public void onChapterResult(IBook resultBook, ICatalogItem catalogItem, ChapterResult result, Object attachment) {
                if (getBookState() == 5) {
                    Logging.d("HMBookChapterModel", "该model已经被销毁");
                    return;
                }
                if (result.matches(BookChapterModel.this.book, catalogItem)) {
                    int type = result.getType();
                    int chapterIndex = NumberUtils.parseInt(catalogItem.getChapterIndex(), -1);
                    if (type == 0) {
                        updateBookmarkAd((ChapterInfoResult) result, chapterIndex);
                    } else if (type == 1) {
                        handleLoadResult((ChapterRenderer) result, chapterIndex, (Boolean) attachment);
                    }
                }
            }

            @Override
            public void onChapterLoadFailed(IBook failedBook, ICatalogItem catalogItem, IflyException e, Object attachment) {
                if (failedBook != BookChapterModel.this.book) {
                    Logging.e("jsmith", "书籍已变更，从服务端返回的章节数据不做处理");
                    return;
                }
                int chapterIndex = NumberUtils.parseInt(catalogItem.getChapterIndex(), -1);
                if (chapters.get(chapterIndex) == null) {
                    if (Math.abs(currentChapterIndex - chapterIndex) >= 2) {
                        renderers.remove(chapterIndex);
                    } else {
                        HMRenderer renderer = renderers.get(chapterIndex);
                        if (renderer != null) {
                            if (isBookBlocked(BookChapterModel.this.book)) {
                                renderType = 9;
                            } else {
                                renderType = 6;
                            }
                            renderer.updateState(renderType, null, 0);
                        }
                    }
                }
            }
        });
        // The catalog is handed over only when the factory returned a loader.
        if (chapterLoader != null) chapterLoader.setCatalog(catalog);
    }

    /**
     * Before storing, cached chapters more than two away from the current one are dropped with
     * their in-memory bookmarks. Example, current 10: 7 and 13 go, 8 through 12 stay. The new
     * chapter is stored even if it is itself far away.
     */
    private void putChapter(int index, BaseTextChapter chapter) {
        if (chapter == null) return;
        Set<Integer> toBeRemoved = new HashSet<>();
        int size = chapters.size();
        for (int i = 0; i < size; i++) {
            int key = chapters.keyAt(i);
            // Keys are collected first and removed afterwards, because removing from a SparseArray
            // during the index loop shifts later positions.
            if (Math.abs(key - currentChapterIndex) > 2) {
                //只保留当前章节前后两章以内的缓存
                toBeRemoved.add(key);
            }
        }
        for (int removedIndex : toBeRemoved) {
            chapters.remove(removedIndex);
            removeBookmarks(removedIndex);
        }
        chapters.put(index, chapter);
    }

    private void handleLoadResult(ChapterRenderer result, int chapterIndex, boolean fromNext) {
        // Only the newest result is kept.
        pendingRenderers.clear();
        pendingRenderers.put(chapterIndex, result);
        TextChapter chapter = result.chapter;
        IBook resultBook = result.book;
        chapter.breakStreamPages(readerView.getPageWidth(), readerView.getPageHeight());
        if (null != readerView.getHostContext() && IflyHelper.isCeshiChannel(readerView.getHostContext())) {
            readerView.setDebugContent(chapter.getContent());
        }
        // Same restore path as onChapterLoaded, for a current chapter whose page is still unknown.
        if (restorePageIndex(chapterIndex, chapter)) {
            //当前章节获取数据后重新给pageIndex赋值
            int oldChapterIndex = currentChapterIndex, oldPageIndex = currentPageIndex;
            prepareStreamPages(chapter);
            checkCoverPage(chapterIndex);
            renderers.remove(currentChapterIndex);
            readerView.reloadPages();
            int newPageIndex = currentPageIndex;
            notifyPageChanged(oldChapterIndex, oldPageIndex, currentChapterIndex, newPageIndex, false, fromNext);
        } else {
            putChapter(chapterIndex, chapter);
            if (Math.abs(currentChapterIndex - chapterIndex) >= 2) {
                renderers.remove(chapterIndex);
            } else {
                HMRenderer renderer = renderers.get(chapterIndex);
                // Nearby renderers take the type getRenderType gives for the result's book.
                renderType = getRenderType(resultBook);
                if (renderer != null) {
                    renderer.updateState(renderType, chapter, 0);
                }
                updatePlayerQueue();
                //当前并未渲染封面页才做更新操作
                if (!onCoverPage) {
                    if (chapterIndex == currentChapterIndex) {
                        notifyPageChanged(currentChapterIndex, currentPageIndex, chapterIndex, 0, false, fromNext);
                    } else if (chapterIndex == currentChapterIndex + 1 && fromNext
                            && readerView.getFlipMode() == 4 && !isBookBlocked(book)) {
                        // The chapter right after the current one is offered for purchase when it
                        // arrived from a forward flip in flip mode 4 and the book is not blocked.
                        tryBuyChapter(chapter, chapterIndex);
                    }
                }
            }
            checkCoverPage(chapterIndex);
        }
    }

    /**
     * Shows the cover once, when chapter 1 page 0 has just loaded in open mode 0 and autoNext is
     * still set.
     */
    private void checkCoverPage(int chapterIndex) {
        int openMode = getOpenMode();
        if (autoNext && chapterIndex == 1 && currentChapterIndex == 1
                && currentPageIndex == 0 && openMode == 0) {
            autoNext = false;
            onCoverPage = true;
            readerView.refresh();
        }
    }

    /**
     * 加载前一章和后一章
     */
    private void loadAdjacentChapters() {
        // Example: current chapter 5 of 10 loads 4 and 6 if uncached; chapter 1 loads only 2, and
        // a one-chapter catalog loads nothing.
        if (catalog == null || ListUtils.isEmpty(catalog.getCatalog())) {
            return;
        }
        int left = Math.max(currentChapterIndex - 1, 1);
        int right = Math.min(currentChapterIndex + 1, ListUtils.size(catalog.getCatalog()));
        for (int i = left; i <= right; i++) {
            if (i == currentChapterIndex) continue;
            IChapter chapter = chapters.get(i);
            if (chapter == null) {
                loadChapterItem(catalog.get(i - 1), false);
            }
        }
    }

    /**
     * 丢弃缓存的章节并重新加载
     *
     * @param chapter
     * @param chapterIndex
     */
    private void reloadChapter(IChapter chapter, int chapterIndex, boolean fromNext) {
        // Does nothing without a page loader or for a blocked book. The cached copy is dropped and
        // any stored renderer goes back to a placeholder with the chapter name, so the next load
        // replaces a pay chapter with its text once bought.
        if (chapter != null && pageLoader != null) {
            if (book instanceof Book && ((Book) book).isBlocked()) {
                //书籍被锁
                return;
            }
            Logging.d("HMBookChapterModel", "loadChapterInfoAndBuy: remove: " + chapterIndex);
            chapters.remove(chapterIndex);
            HMRenderer renderer = renderers.get(chapterIndex);
            if (renderer != null) {
                String chapterName = chapter.getChapterInfo().getName();
                renderer.swapDataState(1);
                renderer.withTextContent(chapterName);
            }
            readerView.refresh();
            loadChapterItem(catalog.get(chapterIndex - 1), fromNext);
        }
    }

    /**
     * 尝试购买章节
     *
     * @param chapter
     * @param chapterIndex
     */
    private void tryBuyChapter(IChapter chapter, int chapterIndex) {
        // Skipped while the view is flipping. The buying flag keeps a second purchase from
        // starting while one runs; a successful payment installs the new chapter through
        // onBookBought.
        if (readerView.getFlipState() != 0) {
            Logging.d("HMBookChapterModel", "正在滚动,不做购买操作");
            return;
        }
        if (buying == false) {
            buying = true;
            pageLoader.onChapterNeedBuy(this, chapter, null, chapterIndex, new PayResultListener() {
                @Override
                public void onPayStart() {
                }

                @Override
                public void onPaySuccess(TextChapter newChapter, OrderChapterInfo info) {
                    buying = false;
                    onBookBought(newChapter);
                }

                @Override
                public void onPayFailed(IflyException e) {
                    buying = false;
                }

                @Override
                public void onPayFinished() {
                    buying = false;
                    Logging.d("mjones", "onPayEnd");
                }
            });
            // Pending loader results are dropped once a purchase starts.
            pendingRenderers.clear();
        }
    }

    /**
     * Shorthand that never asks for a player sync.
     */
    private void notifyPageChanged(int oldChapterIndex, int oldPageIndex, int newChapterIndex, int newPageIndex, boolean isUserOperate, boolean fromNext) {
        notifyPageChanged(oldChapterIndex, oldPageIndex, newChapterIndex, newPageIndex, isUserOperate, false, fromNext);
    }

    /**
     * The work is posted to the UI thread and runs only if a page loader exists then. If the new
     * chapter is still current and needs payment: a user flip reloads it, flip mode 4 buys only
     * when coming from a forward flip, and other modes buy unless the book is blocked.
     */
    private void notifyPageChanged(final int oldChapterIndex, final int oldPageIndex, final int newChapterIndex, final int newPageIndex,
                                   final boolean isUserOperate, final boolean needSyncPlayer, final boolean fromNext) {
        Dispatch.getInstance().postByUIThread(new Runnable() {
            @Override
            public void run() {
                if (pageLoader != null) {
                    onPageChanged(oldChapterIndex, oldPageIndex, newChapterIndex, newPageIndex, isUserOperate, needSyncPlayer);
                    if (newChapterIndex == currentChapterIndex && newChapterIndex != 0) {
                        IChapter chapter = chapters.get(currentChapterIndex);
                        if (TextChapter.isPayChapter(book, chapter)) {
                            if (isUserOperate) {
                                reloadChapter(chapter, newChapterIndex, fromNext);
                            } else if (readerView.getFlipMode() == 4) {
                                if (fromNext) {
                                    tryBuyChapter(chapter, newChapterIndex);
                                }
                            } else if (!isBookBlocked(book)) {
                                tryBuyChapter(chapter, newChapterIndex);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Throws for a null chapter or one that still needs payment. A bought chapter is paginated and
     * cached; a renderer within one chapter of the current one is dropped and the view reloaded.
     * With no stored renderer, nothing else happens.
     */
    private void onBookBought(TextChapter chapter) {
        if (chapter == null || TextChapter.isPayChapter(book, chapter)) {
            throw new IllegalArgumentException("chapter is null or chapter is unpaid");
        }
        chapter.breakStreamPages(readerView.getPageWidth(), readerView.getPageHeight());
        int chapterIndex = NumberUtils.parseInt(chapter.getChapterIndex(), -1);
        if (TextChapter.isValidChapterIndex(chapterIndex)) {
            putChapter(chapterIndex, chapter);
            if (Math.abs(currentChapterIndex - chapterIndex) >= 2) {
                renderers.remove(chapterIndex);
            } else {
                HMRenderer renderer = renderers.get(chapterIndex);
                if (renderer != null) {
                    if (TextChapter.isPayChapter(book, chapter)) {
                        renderType = getRenderType(book);
                        renderer.updateState(renderType, null, 0);
                    } else {
                        renderers.remove(chapterIndex);
                        int pageCount = chapter.getTextPagesCount();
                        if (chapterIndex == currentChapterIndex) {
                            // Bought current chapter: arrival from behind moves to its last page
                            // (clamped to 0), otherwise to page 0; no change is reported when
                            // already there.
                            if (flipDirection != 0 && flipDirection != 1) {
                                if (currentPageIndex != pageCount - 1) {
                                    int oldChapterIndex = currentChapterIndex, oldPageIndex = currentPageIndex;
                                    currentPageIndex = pageCount - 1;
                                    if (currentPageIndex < 0) {
                                        currentPageIndex = 0;
                                    }
                                    logPageChange(oldChapterIndex, oldPageIndex, "loadChapter5", "");
                                    notifyPageChanged(oldChapterIndex, oldPageIndex, currentChapterIndex, currentPageIndex, false, false);
                                }
                            } else {
                                int oldChapterIndex = currentChapterIndex, oldPageIndex = currentPageIndex;
                                if (currentPageIndex != 0) {
                                    currentPageIndex = 0;
                                    logPageChange(oldChapterIndex, oldPageIndex, "loadChapter4", "");
                                    notifyPageChanged(oldChapterIndex, oldPageIndex, currentChapterIndex, currentPageIndex, false, false);
                                }
                            }
                        } else if (chapterIndex == currentChapterIndex + 1) {
                            int status = readerView.getFlipMode();
                            int flipOffset = readerView.getFlipOffset();
                            boolean chargeByBook = book.isChargeByBook();
                            // For the next chapter in flip mode 4 with a negative flip offset on a
                            // book charged as a whole, the pages reload at once and the method
                            // returns before logging.
                            if (status == 4 && flipOffset < 0 && chargeByBook) {
                                readerView.reloadPages();
                                updatePlayerQueue();
                                loadLastPageAd();
                                return;
                            }
                        }
                        Logging.d("HMBookChapterModel", "onBuyBookSuccess: 章节购买成功");
                        readerView.reloadPages();
                        updatePlayerQueue();
                        loadLastPageAd();
                    }
                }
            }
        }
    }

    @Override
    public void onRenderStart(PageRenderer pageRenderer) {
        IChapter chapter = ((HMRenderer) pageRenderer).getChapter();
        int chapterIndex = NumberUtils.parseInt(chapter.getChapterInfo().getChapterIndex(), -1);
        if (chapterIndex > 0) {
            reloadChapter(chapter, chapterIndex, true);
        }
    }

    @Override
    public void onRenderEnd(PageRenderer pageRenderer) {
        if (catalog != null && !ListUtils.isEmpty(catalog.getCatalog())) {
            int chapterIndex = currentChapterIndex;
            if (chapters.get(chapterIndex) != null) {
                Logging.e("mjones", "chapter不为null,而显示重试,这可能是一个BUG");
                readerView.reloadPages();
            } else {
                loadChapterItem(catalog.get(chapterIndex - 1), false);
            }
        } else {
            retryLoadCatalog();
        }
    }

    @Override
    public void onPageFlipStateChanged(int state, boolean flag) {
        if (adView != null) {
            switch (state) {
                case 0: {
                    BaseTextChapter chapter = chapters.get(currentChapterIndex);
                    if (chapter != null && !TextChapter.isPayChapter(book, chapter)) {
                        int pageCount = chapter.getTextPagesCount();
                        if (currentPageIndex == pageCount - 1) {
                            adView.show();
                            break;
                        }
                        adView.setVisibility(View.INVISIBLE);
                        break;
                    }
                    adView.setVisibility(View.INVISIBLE);
                    break;
                }
                default:
                    adView.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * Keeps ads within one chapter of the current one. Example, current 6: 5, 6 and 7 stay, and
     * any other entry loses its view and has its bitmap recycled.
     */
    private void trimAdCache() {
        int size = adViews.size();
        List<Integer> toBeRemoved = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            int key = adViews.keyAt(i);
            if (Math.abs(key - currentChapterIndex) > 1) {
                toBeRemoved.add(key);
            }
        }
        while (!toBeRemoved.isEmpty()) {
            Integer key = toBeRemoved.remove(0);
            adViews.remove(key);
            Bitmap bitmap = pageBitmaps.get(key);
            pageBitmaps.remove(key);
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Checks run in order: VIP users with ad-free VIP get none, then a container must exist, the
     * book must be free, and the end-page ad config must be open.
     */
    private void loadLastPageAd() {
        if (AppModule.getUserModule().isVIP() && AdSwitch.isVipAdFree()) {
            Logging.d("advert", "VIP用户不展示广告");
        } else if (adContainer == null) {
            Logging.d("advert", "广告容器未空，无法装载广告");
        } else if (book != null && book.isFree()) {
            if (AdLoader.adConfigs != null
                    && AdLoader.adConfigs.bookContentLastPageConfig != null
                    && AdLoader.adConfigs.bookContentLastPageConfig.ifOpen == 1) {
                final int chapterIndex = currentChapterIndex;
                // A cached view for this chapter replaces the current one; it is attached and
                // snapshotted only after its ready tag is set, and only if it has no parent.
                if (adViews.get(chapterIndex) != null) {
                    final BaiduNativeADView cachedView = adViews.get(chapterIndex);
                    if (cachedView != adView) {
                        if (adView != null) {
                            final View old = adView;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    adContainer.removeView(old);
                                }
                            });
                            adView = null;
                        }
                        if ((Boolean) cachedView.getTag(R.id.id_adview_ready)) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (cachedView.getParent() == null) {
                                        adView = cachedView;
                                        if (readerView.getFlipState() == 0) {
                                            BaseTextChapter chapter = getCurrentTextChapter();
                                            int pageCount = chapter == null ? -1 : chapter.getTextPagesCount();
                                            // The pre-decrement turns the page count into the last
                                            // page index: 10 pages gives 9. A missing chapter
                                            // gives -2, so the ad is hidden.
                                            if (currentPageIndex != --pageCount) {
                                                adView.setVisibility(View.GONE);
                                            }
                                        }
                                        cacheAdBitmap(chapterIndex, cachedView);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    // Otherwise a new ad view is built, sized to the chapter's content rectangle;
                    // pay or uncached chapters get none.
                    BaseTextChapter chapter = chapters.get(chapterIndex);
                    if (chapter != null && !TextChapter.isPayChapter(book, chapter)) {
                        Rect rect = HMRenderer.computeContentRect(book, chapter, fragment.getContext());
                        if (rect != null) {
                            final int width = rect.width();
                            final int height = rect.height();
                            final int top = rect.top;
                            BaiduNativeADView view = AdLoader.createAdView((Activity) readerView.getHostContext(), width, height,
                                    new BaiduNativeADView.AdListener() {
                                        @Override
                                        public void onAdFailed(int code, String adId) {
                                            BookReadStat.reportReaderAdFail(adId);
                                        }

                                        @Override
                                        public void onAdLoaded(BaiduNativeADView loadedView, String adId) {
                                            BookReadStat.reportReaderAdSuccess(adId);
                                        }

                                        @Override
                                        public void onImageLoaded(final BaiduNativeADView loadedView, ImageInfo imageInfo, String adId) {
                                            if (adWithTitle) {
                                                loadedView.showTitle();
                                            } else {
                                                loadedView.hideTitle();
                                            }
                                            ImageView imageView = (ImageView) loadedView.findViewById(R.id.image);
                                            ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
                                            //按广告区域等比缩放图片
                                            float scale = Math.min(width / (imageInfo.getWidth() * 1.0F), height / (imageInfo.getHeight() * 1.0F));
                                            // Example: a 600x400 area and a 1200x600 image give
                                            // scale min(0.5, 0.667) = 0.5, so the image becomes
                                            // 600x300.
                                            imageParams.width = (int) (imageInfo.getWidth() * scale);
                                            imageParams.height = (int) (imageInfo.getHeight() * scale);
                                            imageView.setLayoutParams(imageParams);
                                            Logging.d("HMBookChapterModel",
                                                    "real size " + imageInfo.getWidth() + "*" + imageInfo.getHeight() + ", scale:" + scale + ", scale size:"
                                                            + imageParams.width + "*" + imageParams.height);
                                            RelativeLayout.LayoutParams adParams = (RelativeLayout.LayoutParams) loadedView.getLayoutParams();
                                            adParams.width = imageParams.width;
                                            adParams.height = imageParams.height;
                                            Logging.d("jsmith", "book_last_page_ad_align_bottom : " + adAlignBottom);
                                            int padding = (int) HMRenderer.getHorizontalPadding();
                                            int bottomHeight = (int) HMRenderer.getVerticalPadding(fragment.getContext());
                                            // The top margin is the content top plus padding, or,
                                            // when aligned to the bottom, screen height minus
                                            // bottom padding minus ad height.
                                            if (!adAlignBottom) {
                                                adParams.topMargin = top + padding;
                                            } else {
                                                adParams.topMargin = CommonUtils.getScreenHeight(HMApp.getApp()) - bottomHeight
                                                        - adParams.height;
                                            }
                                            // Centres the image: area 600 wide and image 500 wide
                                            // give 50 plus the horizontal padding.
                                            adParams.leftMargin = (width - imageParams.width) / 2 + padding;
                                            loadedView.setLayoutParams(adParams);
                                            // After 500 ms the view is marked ready and
                                            // snapshotted; the cached-view branch above checks
                                            // that ready tag.
                                            loadedView.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    loadedView.setTag(R.id.id_adview_ready, Boolean.valueOf(true));
                                                    cacheAdBitmap(chapterIndex, loadedView);
                                                }
                                            }, 500L);
                                            BookReadStat.reportReaderAdShow(adId);
                                        }

                                        @Override
                                        public void onAdClicked(BaiduNativeADView clickedView, String adId) {
                                        }
                                    });
                            if (adView != null) {
                                final View old = adView;
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adContainer.removeView(old);
                                    }
                                });
                                adView = null;
                            }
                            if (view != null) {
                                // A new view starts not ready and is cached for this chapter right
                                // away, so a second call reuses it instead of building another.
                                view.setTag(R.id.id_adview_ready, Boolean.valueOf(false));
                                view.setOnCloseListener(createAdCloseListener());
                                adViews.put(chapterIndex, view);
                                adView = view;
                                int pageCount = chapter.getTextPagesCount();
                                // Visible at once only if the reader already stands on the last
                                // page.
                                if (currentPageIndex == pageCount - 1) {
                                    adView.show();
                                } else {
                                    adView.setVisibility(View.INVISIBLE);
                                }
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (adView != null && adView.getParent() != null) {
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            } else {
                Logging.d("advert", "正文尾页广告是关闭状态");
            }
        } else {
            Logging.d("advert", "非免费书籍不展示广告");
        }
    }

    /**
     * The ad's close button starts the VIP purchase. Result 3 clears the ads at once; result 2
     * queries VIP status again and clears them if the user is VIP; other results are only logged.
     */
    private View.OnClickListener createAdCloseListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppModule.getUserModule().openVIP(activity, new VipOpenCallback() {
                    @Override
                    public void onResult(int result) {
                        if (result == 2) {
                            Logging.d("HMBookChapterModel", "RESULT_CANCELED");
                            AppModule.getUserModule().getUserId();
                            AppModule.getUserModule().queryVIPInfo(true, new VipQueryCallback() {
                                @Override
                                public void onSuccess(VipStatus status) {
                                    if (status != null && status.isVip()) {
                                        clearAds(true);
                                    }
                                }

                                @Override
                                public void onError(IflyException e) {
                                }
                            });
                        } else if (result == 3) {
                            Logging.d("HMBookChapterModel", "RESULT_SUCCESS");
                            clearAds(true);
                        } else {
                            Logging.d("HMBookChapterModel", "RESULT_FAILED");
                        }
                    }
                }, "5", activity.getLogBundle());
            }
        };
    }

    /**
     * Stores a snapshot of the view; pages reload only when the chapter is within one of the
     * current one, since others are not on screen.
     */
    private void cacheAdBitmap(int chapterIndex, View view) {
        Bitmap bitmap = ViewUtils.getViewBitmap(view);
        if (bitmap != null) {
            pageBitmaps.put(chapterIndex, bitmap);
            if (chapterIndex == currentChapterIndex || chapterIndex == currentChapterIndex - 1
                    || chapterIndex == currentChapterIndex + 1) {
                readerView.reloadPages();
            }
        }
    }

    @Override
    public void clearAds(boolean refresh) {
        if (pageBitmaps.size() > 0) {
            int size = pageBitmaps.size();
            for (int i = 0; i < size; i++) {
                pageBitmaps.valueAt(i).recycle();
            }
            pageBitmaps.clear();
        }
        adViews.clear();
        final View old = adView;
        if (old != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    adContainer.removeView(old);
                }
            });
        }
        adView = null;
        if (refresh) {
            readerView.reloadPages();
        }
    }

    @Override
    public boolean isPageVisible(int chapterIndex, int offset) {
        boolean chapterChanged = currentChapterIndex != chapterIndex;
        currentChapterIndex = chapterIndex;
        chapterOffset = offset;
        int pageIndex = -1;
        BaseTextChapter chapter = chapters.get(chapterIndex);
        if (chapter != null) {
            pageIndex = chapter.offset2TextPageIndex(offset);
            pageIndex = pageIndex == -1 ? 0 : pageIndex;
        }
        boolean pageChanged = chapterChanged;
        if (!pageChanged) {
            pageChanged = currentPageIndex != pageIndex;
        }
        currentPageIndex = pageIndex;
        int openMode = getOpenMode();
        // The cover survives only for chapter 1 in open mode 0.
        if (currentChapterIndex != 1 || openMode != 0) {
            onCoverPage = false;
        }
        //拖动进度条，保存progress
        saveProgress(chapterIndex, offset);
        getReaderView().reloadPages();
        updateChapterName();
        return pageChanged;
    }

    private boolean isFirstChapter() {
        return currentChapterIndex == 1;
    }

    private boolean isFirstPage() {
        return currentPageIndex == 0;
    }

    /**
     * True when the current index equals the catalog size; an empty catalog gives false.
     */
    private boolean isLastChapter() {
        if (catalog != null && !ListUtils.isEmpty(catalog.getCatalog())) {
            return catalog.size() == currentChapterIndex;
        } else {
            Logging.e("jsmith", "catalog is empty");
            return false;
        }
    }

    /**
     * An uncached chapter gives false, so callers do not treat it as the end.
     */
    private boolean isLastPage() {
        BaseTextChapter chapter = getCurrentTextChapter();
        if (chapter == null) {
            Logging.e("jsmith", "current chapter is null");
            return false;
        } else {
            return chapter.getTextPagesCount() - 1 == currentPageIndex;
        }
    }

    @Override
    public void removeAdView() {
        if (adView != null) {
            final View old = adView;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    adContainer.removeView(old);
                }
            });
            adView = null;
        }
    }

    private void logPageChange(int oldChapterIndex, int oldPageIndex, String tag, String log) {
        Logging.d("HMBookChapterModel", tag + ": " + oldChapterIndex + "/" + oldPageIndex + " -> " + currentChapterIndex + "/" + currentPageIndex + ", " + log);
    }

    /**
     * Acts only while the page is unknown (below 0) and the chapter is the current one. It sets
     * the page index in every open mode, but returns true only for open mode 0.
     */
    private boolean restorePageIndex(int chapterIndex, BaseTextChapter chapter) {
        boolean restored = false;
        if (currentPageIndex < 0 && chapterIndex == currentChapterIndex) {
            chapter.breakStreamPages(readerView.getPageWidth(), readerView.getPageHeight());
            int offset = chapterOffset;
            if (offset < 0) {
                //没有偏移时按阅读百分比换算
                float percent = BookReadProgress.getReadPercent(book);
                int length = chapter.getContent().length();
                // Example: percent 0.25 of 8000 characters gives offset 2000; a percent outside
                // 0..1 gives offset 0.
                if (!(percent < 0.0F) && !(percent > 1.0F)) {
                    offset = (int) (percent * length);
                } else {
                    offset = 0;
                }
            }
            currentPageIndex = chapter.offset2TextPageIndex(offset);
            if (viewCallback != null) {
                viewCallback.onReady();
            }
            if (getOpenMode() == 0) {
                restored = true;
            }
        }
        return restored;
    }

    @Override
    public IBook getBook() {
        return book;
    }

    @Override
    public void setTextSize(float progress, LinearLayout container, TextView tvTitle, TextView tvProgress) {
        container.setVisibility(View.VISIBLE);
        if (catalog != null && ListUtils.isNotEmpty(catalog.getCatalog())) {
            int chapterIndex = (int) ((catalog.size() - 1) * progress / 100.0F) + 1;
            Log.d("rchen", "showChapterName: chapterIndex" + chapterIndex);
            ICatalogItem item = ListUtils.getItem(catalog.getCatalog(), chapterIndex - 1);
            String tag = item != null ? item.getName() : "";
            tvTitle.setText(activity.getString(R.string.show_chapter_name, tag));

            String pro = new DecimalFormat("#.#").format(progress) + "%";
            tvProgress.setText(activity.getString(R.string.show_chapter_progress, pro));
        }
    }

    @Override
    public void onStart() {
        if (readerView != null && catalog != null && !ListUtils.isEmpty(catalog.getCatalog())) {
            readerView.flipToPrevPage(true);
            schedulePlayerSync();
        }
    }

    @Override
    public void onSaveState() {
        if (catalog != null && !ListUtils.isEmpty(catalog.getCatalog())
                && getFlipTypeToPrevPage(readerView.getFlipMode()) != 0) {
            beforeChapterJump();
            int chapterIndex = getCurrentChapter();
            flipDirection = -1;
            if (isPageVisible(chapterIndex - 1, 0)) {
                removeAdView();
                readerView.reloadPages();
            }
        }
    }

    @Override
    public void onStop() {
        if (readerView != null && catalog != null && !ListUtils.isEmpty(catalog.getCatalog())) {
            readerView.flipToNextPage(true);
            schedulePlayerSync();
        }
    }

    @Override
    public void onRestoreState() {
        if (catalog != null && !ListUtils.isEmpty(catalog.getCatalog())
                && getFlipTypeToNextPage(readerView.getFlipMode()) != 0) {
            if (isCoverPage()) {
                onCoverPage = false;
                readerView.reloadPages();
            } else {
                beforeChapterJump();
                int chapterIndex = getCurrentChapter();
                flipDirection = 1;
                if (isPageVisible(chapterIndex + 1, 0)) {
                    removeAdView();
                    readerView.reloadPages();
                }
                boolean coverPage = isCoverPage();
                if (chapterIndex == 1 && coverPage) {
                    setAutoNext(false);
                }
                showChapterTip(fragment, chapterIndex + 1);
            }
        }
    }

    /**
     * Rebuilds the playback queue at chapterOffset only for a cached text chapter, and only when
     * the pause cause is 0, 1 or 3; other causes leave the player alone.
     */
    public void updatePlayerQueue() {
        PlayerService service = HMApp.getPlayer();
        if (service != null) {
            BaseTextChapter chapter = getCurrentTextChapter();
            if (chapter == null || TextChapter.isPayChapter(book, chapter)) {
                return;
            }
            int pauseCause = service.getPauseCause();
            if (pauseCause == 0 || 1 == pauseCause || 3 == pauseCause) {
                ChapterPlaybackLoader playbackLoader = new ChapterPlaybackLoader(activity, null);
                PlayQueue playQueue = ChapterHelper.createPlayQueue(book, catalog, chapter);
                playbackLoader.load(book, playQueue, chapterOffset);
            }
        }
    }

    @Override
    public int getPageCount() {
        int chapterSize = 0;
        int percentage = 0;
        if (catalog != null && ListUtils.isNotEmpty(catalog.getCatalog())) {
            chapterSize = ListUtils.size(catalog.getCatalog());
        }
        if (chapterSize > 0 && chapterSize >= currentChapterIndex) {
            percentage = currentChapterIndex * 100 / chapterSize;
        }
        return percentage;
    }

    @Override
    public void setFont(String fontLabel, Font font) {
        TextPageRenderer pageInfo = getCurrentPageInfo();
        int currentOffset = pageInfo instanceof TextPageRenderer ? ((TextPageRenderer) pageInfo).getStartOffset() : 0;
        BaseTextChapter chapter = getCurrentTextChapter();
        int pageIndex = 0;
        if (chapter != null) {
            chapter.breakStreamPages(readerView.getPageWidth(), readerView.getPageHeight());
            TextStream textStream = chapter.getTextStream();
            if (textStream != null) {
                boolean isNotEmpty = ListUtils.isNotEmpty(textStream.pages);
                if (isNotEmpty) pageIndex = chapter.offset2TextPageIndex(currentOffset);
            }
        }
        if (chapter != null && !TextChapter.isPayChapter(book, chapter)) {
            setPageIndex(pageIndex);
            clearAds(true);
        } else {
            clearAds(false);
            readerView.refresh();
        }
    }

    @Override
    public void setTextSize(float pro) {
        if (catalog != null && !ListUtils.isEmpty(catalog.getCatalog())) {
            readerView.cancelFlip();
            int chapterIndex = (int) ((catalog.size() - 1) * pro / 100.0F) + 1;
            Log.i("rchen", "onChapterProgressChanged: chapterIndex = " + chapterIndex);
            BookReadStat.reportDragReadSeekBar(activity.getPagePath(), book, String.valueOf(chapterIndex));
            if (isPageVisible(chapterIndex, 0)) {
                removeAdView();
                readerView.reloadPages();
            }
            PlayerService service = HMApp.getPlayer();
            if (service != null && service.isPlaying()) {
                service.stop();
                service.setPauseCause(3);
            }
            updateChapterName();
        }
    }

    @Override
    public void onPageChanged(int fontSize) {
        TextPageRenderer pageInfo = getCurrentPageInfo();
        int currentOffset = 0;
        if (pageInfo != null && pageInfo instanceof TextPageRenderer) {
            TextPageRenderer textPageInfo = (TextPageRenderer) pageInfo;
            if (textPageInfo != null) currentOffset = textPageInfo.getStartOffset();
        }
        BaseTextChapter chapter = getCurrentTextChapter();
        int pageIndex = 0;
        if (chapter != null) {
            chapter.breakStreamPages(readerView.getPageWidth(), readerView.getPageHeight());
            TextStream textStream = chapter.getTextStream();
            if (textStream != null) {
                boolean isNotEmpty = ListUtils.isNotEmpty(textStream.pages);
                if (isNotEmpty) {
                    pageIndex = chapter.offset2TextPageIndex(currentOffset);
                    Logging.d("HMBookChapterModel", "1 onChangedFontSize: offset=" + currentOffset);
                }
            }
        }
        if (chapter != null && !TextChapter.isPayChapter(book, chapter)) {
            setPageIndex(pageIndex);
            Logging.d("HMBookChapterModel", "1 onChangedFontSize: setCurrentPageIndex offset=" + currentOffset);
            clearAds(true);
        } else {
            clearAds(false);
            readerView.refresh();
        }
        readerView.reloadPages();
    }

    @Override
    protected String resolveH5Url(String url, BookRecommendation recommendation) {
        String prefix = url.contains("?") ? url + "&" : url + "?";
        String chapterIndex = getCurrentTextChapter() != null ? getCurrentTextChapter().getChapterInfo().getChapterIndex() : "1";
        return prefix + "bookId=" + recommendation.recommendIds + "&chapterIndex=" + chapterIndex;
    }

    @Override
    public void showCatalog(PageHost host) {
        if (book.getType() == 1) {
            CatalogPanel.show(host, this, book, readerView, catalog);
        }
    }

    private void showChapterTip(PageHost host, int chapterIndex) {
        // Only Book instances get a tip; the previous tip handle is passed in so it can be reused.
        if (book != null && book instanceof Book) {
            sideDialog = ChapterTipHelper.show(host, sideDialog, book, catalog, chapterIndex);
        }
    }

    /**
     * Acts only when the player state is 3 or 4. A missing or pay chapter stops playback with
     * pause cause 1 and resets the offset.
     */
    private void syncPlayer(IChapter chapterProvider, int pageIndex) {
        PlayerService service = HMApp.getPlayer();
        if (service != null) {
            int status = service.getState();
            if (status == 3 || status == 4) {
                if (chapterProvider == null || TextChapter.isPayChapter(book, chapterProvider)) {
                    service.stop();
                    chapterOffset = 0;
                    service.setPauseCause(1);
                    return;
                }
                TextPage page = ((BaseTextChapter) chapterProvider).getTextPage(pageIndex);
                String chapterName = chapterProvider.getChapterInfo().getName();
                // A missing page or page 0 restarts at offset 0; other pages convert their start
                // offset through PlaybackOffsetHelper with the chapter name.
                if (page == null) {
                    chapterOffset = 0;
                } else if (pageIndex == 0) {
                    chapterOffset = 0;
                } else {
                    chapterOffset = PlaybackOffsetHelper.toChapterOffset(page.getStartOffset(), chapterName);
                }
                PlayQueue newPlayQueue = ChapterHelper.createPlayQueue(book, catalog, chapterProvider);
                PlayQueue currPlayQueue = service.getPlayQueue();
                // The same queue just seeks; a different queue is installed and started from the
                // offset.
                boolean isSameQueue = currPlayQueue != null && currPlayQueue.isSameAs(newPlayQueue);
                if (!isSameQueue) {
                    service.setPlayQueue(newPlayQueue);
                    service.playFromOffset(chapterOffset, true);
                } else {
                    service.seekTo(chapterOffset, false);
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    private void onPageChanged(int oldChapterIndex, int oldPageIndex, int newChapterIndex, int newPageIndex, boolean isUserOperate, boolean needSyncPlayer) {
        if (pageLoader != null && catalog != null) {
            // Catalog positions are 0-based, so these lookups use index - 1.
            ICatalogItem newItem = ListUtils.getItem(catalog.getCatalog(), newChapterIndex - 1);
            ICatalogItem oldItem = ListUtils.getItem(catalog.getCatalog(), oldChapterIndex - 1);
            pageLoader.onChapterChanged(newItem, newPageIndex, oldItem, oldPageIndex, needSyncPlayer);
        }

        final IChapter chapter = getCurrentTextChapter();
        if (oldChapterIndex != currentChapterIndex) {
            PlayerService service = HMApp.getPlayer();
            boolean isPlaying = false;
            if (service != null) {
                int pauseCause = service.getPauseCause();
                int status = service.getState();
                Logging.d("HMBookChapterModel", "章节切换埋点: " + status + "; pauseByCause=" + pauseCause);
                // && binds tighter than ||, so this reads: state 4, or state 3, or state 5 with
                // pause cause 0.
                if (status == 4 || status == 3 || status == 5 && pauseCause == 0) {
                    isPlaying = true;
                }
            }
            if (isPlaying) {
                ListenStat.onChapterSwitched(fragment.getPagePath(), book);
            }
            BookReadStat.reportEnterNewChapter(fragment.getPagePath(), book, currentChapterIndex, fragment.getArguments(), isPlaying);
        }

        if (chapter != null) {
            lastChapter = chapter;
            savedPageIndex = currentPageIndex;
            // The player syncs only when the position moved, a sync was requested, the cover is
            // not shown and the move did not start from chapter 0.
            if ((oldChapterIndex != currentChapterIndex || oldPageIndex != currentPageIndex)
                    && needSyncPlayer && !onCoverPage && oldChapterIndex != 0) {
                syncPlayer(lastChapter, savedPageIndex);
            }
        }
        saveProgress();
        // 处理VIP书籍转为免费的情况
        if (book instanceof Book) {
            ShelfManager.getInstance().isOnShelf(book.getBookId()).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean bookExist) throws Exception {
                    Book bookInfo = (Book) book;
                    ICatalogItem item = null;
                    try {
                        item = catalog.get(currentChapterIndex);
                    } catch (Throwable e) {
                    }
                    boolean isDownloaded;
                    if (item != null) {
                        int chapterId = item.getChapterId();
                        isDownloaded = AudioStorage.getInstance().isDownloaded(book.getBookId(), chapterId);
                        if (!isDownloaded) {
                            isDownloaded = AudioStorage.getInstance().isDownloading(book.getBookId(), chapterId);
                        }
                    } else {
                        isDownloaded = false;
                    }
                    String lastBookVipType = PreferenceUtils.getInstance().getString("book_vip_type_" + book.getBookId(), null);
                    // An unparsable start-charge chapter becomes 0, so every chapter counts as
                    // charged.
                    boolean chargeChapter = NumberUtils.parseInt(bookInfo.startChargeChapter, 0) <= currentChapterIndex;
                    // The dialog needs all of: book on the shelf, a stored VIP type, a charged
                    // chapter, no download or running download, and the calculator reporting a
                    // change to free.
                    if (bookExist && lastBookVipType != null && chargeChapter
                            && !isDownloaded
                            && VipPriceCalculator.isChangedToFree(lastBookVipType, bookInfo.vipBookType)) {
                        String msg = activity.getString(R.string.vip_book_type_other_to_free);
                        showVipTypeDialog(msg, null, null);
                    }
                    // Runs inside the shelf callback, so it reads currentPageIndex at that later
                    // time; the tip shows on a chapter's first page.
                    if (currentPageIndex == 0 && chapter != null) {
                        int chapterIndex = NumberUtils.parseInt(chapter.getChapterInfo().getChapterIndex(), -1);
                        if (chapterIndex > 0) {
                            showChapterTip(fragment, chapterIndex);
                        }
                    }
                }
            });
        }
    }

    /**
     * After showing the dialog, the book is marked through VipPriceCalculator.markNotified.
     */
    private void showVipTypeDialog(String msg, AlertDialog.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog alertDialog = new AlertDialog(activity);
        alertDialog.setMessage(msg);
        alertDialog.setCenterButton(R.string.i_know_1, onClickListener);
        alertDialog.show();
        alertDialog.setOnCancelListener(onCancelListener);
        VipPriceCalculator.markNotified(book);
    }

    /**
     * Saves nothing while the view is flipping. Values are captured on the calling thread and
     * written on a single background executor; the offset is the page start, or the raw index and
     * offset if the chapter is not cached.
     */
    private void saveProgress() {
        if (readerView.getFlipState() == 0) {
            final BaseTextChapter chapter = this.getCurrentTextChapter();
            final int pageIndex = getCurrentOffset();
            final int chapterIndex = getCurrentChapter();
            CommonExecutor.executeSingle(new Runnable() {
                @Override
                public void run() {
                    BookProgress bookProgress = new BookProgress();
                    bookProgress.setBookId(book.getBookId());
                    PlayerService service = HMApp.getPlayer();
                    if (service != null && service.isPlaying())
                        bookProgress.readType = Book.BOOK_READ_TYPE_TTS;
                    else
                        bookProgress.readType = Book.BOOK_READ_TYPE_READ;
                    if (chapter != null) {
                        bookProgress.chapterIndex = NumberUtils.parseInt(chapter.getChapterInfo().getChapterIndex(), -1);
                        bookProgress.chapterOffset = BaseTextChapter.getPageOffset(chapter, pageIndex);
                    } else {
                        bookProgress.chapterIndex = chapterIndex;
                        bookProgress.chapterOffset = chapterOffset;
                    }

                    bookProgress.lastReadTime = DateTimeUtil.getServerTime();//记录最后阅读更新时间
                    if (book instanceof Book) {
                        ((Book) book).setUpdateStatus(false);
                    }
                    book.setProgress(bookProgress);
                    BookConfigStore.getInstance().saveBook(book);
                }
            });
        }
    }

    /**
     * Same as saveProgress() but with a chapter and offset given explicitly, as after a seek.
     */
    private void saveProgress(final int chapterIndex, final int offset) {
        if (readerView.getFlipState() == 0) {
            CommonExecutor.executeSingle(new Runnable() {
                @Override
                public void run() {
                    BookProgress bookProgress = new BookProgress();
                    bookProgress.setBookId(book.getBookId());
                    PlayerService service = HMApp.getPlayer();
                    if (service != null && service.isPlaying())
                        bookProgress.readType = Book.BOOK_READ_TYPE_TTS;
                    else
                        bookProgress.readType = Book.BOOK_READ_TYPE_READ;
                    bookProgress.chapterIndex = chapterIndex;
                    bookProgress.chapterOffset = offset;
                    bookProgress.lastReadTime = DateTimeUtil.getServerTime();//记录最后阅读更新时间
                    if (book instanceof Book) {
                        ((Book) book).setUpdateStatus(false);
                    }
                    book.setProgress(bookProgress);
                    BookConfigStore.getInstance().saveBook(book);
                }
            });
        }
    }

    /**
     * Removing the pending message first folds repeated calls into one sync; a delay of 0 still
     * runs after the current message finishes.
     */
    private void schedulePlayerSync() {
        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessageDelayed(1, 0L);
    }

    @Override
    public void setListener(BackEventHandler handler) {
        super.setListener(handler);
        sideDialog = null;
    }

    /**
     * Saves the chapters the user may read, so they open without the network; chapters left to buy
     * go through the purchase first. Local books are on the device already.
     */
    @Override
    public void downloadBook(BackEventHandler listener) {
        // Only Book instances can be downloaded; on success the current chapter is reloaded if it
        // still needs payment.
        if (!(book instanceof Book)) {
            return;
        }
        new TxtPurchaseDialog((HMBaseActivity) listener.getActivity(), (Book) book, 0, "加载出错", "5", new PurchaseCallback() {
            @Override
            public void onSuccess() {
                fragment.setDownloadButton(true);
                // a chapter bought on the way is read from its file now
                IChapter chapter = chapters.get(currentChapterIndex);
                if (TextChapter.isPayChapter(book, chapter)) {
                    reloadChapter(chapter, currentChapterIndex, false);
                }
            }

            @Override
            public void onFailed(int reason) {
            }
        }).show();
    }

    @Override
    public void onActivityAttached(HMBaseActivity activity) {
        BaseTextChapter chapter = getCurrentTextChapter();
        if (chapter != null) {
            TextPage textPage = chapter.getTextPage(currentPageIndex);
            int progress = textPage != null ? (int) (textPage.getStartOffset() * 100.0F / textPage.getEndOffset()) : 0;
            String chapterName = chapter.getChapterInfo().getName();
            String chapterPath = String.valueOf(currentChapterIndex);
            if (catalog != null && ListUtils.isNotEmpty(catalog.getCatalog())) {
                ICatalogItem item = ListUtils.getItem(catalog.getCatalog(), currentChapterIndex - 1);
                if (item != null) {
                    chapterName = item.getName();
                    chapterPath = String.valueOf(item.getChapterId());
                }
            }
            ErrorCorrectionActivity.readBookError(activity, book.getBookId(), chapterPath, chapterName, progress);
        }
    }

    @Override
    public Pair<Boolean, Boolean> getStateFlags() {
        if (!isDataReady()) {
            return new Pair<>(false, false);
        }
        if (catalog == null) {
            return new Pair<>(false, false);
        }
        if (catalog.size() == 1) {
            return new Pair<>(false, false);
        }
        if (currentChapterIndex == 1) {
            return new Pair<>(false, true);
        }
        if (currentChapterIndex == catalog.size()) {
            return new Pair<>(true, false);
        }
        return super.getStateFlags();
    }

    @Override
    public Observable<Boolean> observeAvailable() {
        Observable<Boolean> observable;
        TextPageRenderer info = getCurrentPageInfo();
        if (info == null) {
            observable = Observable.just(false);
        } else {
            final int startOffset = info.getStartOffset();
            final int endOffset = info.getEndOffset();

            observable = Observable.create(new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                    RxUtils.onNextAndComplete(emitter, hasBookmarkInRange(currentChapterIndex, startOffset, endOffset));
                }
            });
        }
        return observable;
    }

    /**
     * Loading and chapter requests are allowed only in book state 3.
     */
    private boolean isLoadingState() {
        return getBookState() == 3;
    }

    /**
     * Clears every cache and resets the indices to -1, so a new load starts as if the book had
     * just been opened.
     */
    private void clearState() {
        pageBitmaps.clear();
        chapters.clear();
        resetBaseState();
        adViews.clear();
        renderers.clear();
        catalog = null;
        if (chapterLoader != null) {
            chapterLoader.release();
        }
        chapterLoader = null;
        chapterOffset = 0;
        currentChapterIndex = -1;
        currentPageIndex = -1;
        flipDirection = 0;
        buying = false;
        onCoverPage = false;
        renderType = 0;
        playingChapterIndex = -1;
        playingRange = null;
        lastChapter = null;
        autoNext = true;
    }

    @Override
    public void release() {
        super.release();
        if (chapterLoader != null) {
            chapterLoader.release();
            chapterLoader = null;
        }
        readerView.removePageFlipListener(this);
    }

    public interface ChapterCallback {

        void onReady();
    }
}
