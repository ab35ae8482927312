/*
 * Drives reading of a book whose chapters are separate web pages, each found by URL and linked
 * only through previous and next chapter URLs. Loading starts from a chapter that already has
 * content, or else from the URL saved in the reading progress; the chapter is then split into text
 * pages and `textPageIndex` points into them. The page view asks for previous, current and next
 * page renderers and reports completed flips, which move `currentChapterInfo` across chapter
 * boundaries. A chapter not yet cached gets a placeholder renderer while it loads asynchronously;
 * the load fills the placeholder in. The speech player and the saved reading progress follow each
 * position change.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.epub;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.iflytek.epub.bean.IntTriple;
import com.iflytek.lab.bean.Pair;
import com.iflytek.lab.bean.Range;
import com.iflytek.lab.util.CommonExecutor;
import com.iflytek.lab.util.CommonUtils;
import com.iflytek.lab.util.DateTimeUtil;
import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.widget.bookview.PageRenderer;
import com.alnedex.hmreader.app.base.BackEventHandler;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.BookProgress;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.ICatalogItem;
import com.alnedex.hmreader.app.bean.IChapter;
import com.alnedex.hmreader.app.bean.WebBook;
import com.alnedex.hmreader.app.bean.WebChapterInfo;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.CatalogRepository;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.remote.BookApi;
import com.alnedex.hmreader.app.biz.book.domain.BaseChapter;
import com.alnedex.hmreader.app.biz.book.domain.Font;
import com.alnedex.hmreader.app.biz.book.domain.TextChapter;
import com.alnedex.hmreader.app.biz.book.domain.WebChapter;
import com.alnedex.hmreader.app.biz.book.reading.grep.callback.TextGrepCallback;
import com.alnedex.hmreader.app.biz.book.reading.grep.TextGrepPresenter;
import com.alnedex.hmreader.app.biz.book.reading.grep.WebTextGrepPresenter;
import com.alnedex.hmreader.app.biz.book.reading.presenter.ChapterPlaybackLoader;
import com.alnedex.hmreader.app.biz.book.reading.service.ChapterHelper;
import com.alnedex.hmreader.app.biz.book.reading.service.PlaybackOffsetHelper;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayQueue;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayerService;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadFragment;
import com.alnedex.hmreader.app.biz.book.reading.ui.ErrorCorrectionActivity;
import com.alnedex.hmreader.app.biz.book.reading.ui.RightDeclareActivity;
import com.alnedex.hmreader.app.biz.book.reading.ui.shelf.ReadBookView;
import com.alnedex.hmreader.app.biz.book.readstat.BookReadStat;
import com.alnedex.hmreader.app.biz.book.search.bean.HMWebPage;
import com.alnedex.hmreader.app.biz.book.search.bean.WebMatcherWrapper;
import com.alnedex.hmreader.app.biz.book.search.website.WebsiteRuleManager;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.config.BookConfigStore;
import com.alnedex.hmreader.app.biz.converter.bookview.view.EpubBookView;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.HMRenderer;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.BookPageRenderer;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.page.TextPageRenderer;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.page.TextPageRenderer;
import com.alnedex.hmreader.app.biz.shelf.ShelfManager;
import com.alnedex.hmreader.app.rx.ApiResult;
import com.alnedex.hmreader.common.util.ExceptionHandler;
import com.alnedex.hmreader.text.TextPage;
import com.alnedex.hmreader.text.TextStream;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WebBookReadModel extends BookReadModel implements EpubBookView {

    /**
     * Fetches chapter content by book and URL for `loadChapter`; created once in the constructor
     * and reused for every load.
     */
    private CatalogRepository catalogRepository;

    /**
     * Target position of the reader. It can point to a chapter that has not been loaded yet, built
     * with an empty name and only a URL, so it is often ahead of `currentChapter` until the load
     * finishes.
     */
    private WebChapterInfo currentChapterInfo;
    /**
     * Chapter whose content is loaded. Several methods reassign it from `chapterCache` through
     * `currentChapterInfo`'s URL, so it becomes null while the target chapter is still loading.
     */
    private WebChapter currentChapter;
    /**
     * Zero-based page within the current chapter's text pages; the flip methods clamp negative
     * values to 0 before using it.
     */
    private int textPageIndex = 0;
    /**
     * Pending character offset inside the chapter, read from progress or set by `isPageVisible`.
     * It is turned into a page index once a chapter is paginated and then reset to 0, so a value
     * of 0 means nothing is pending.
     */
    private int chapterOffset;
    /**
     * Offset of the sentence being spoken, taken from the player intent in `onNewIntent`.
     */
    private int sentenceOffset;
    private int flipDirection = 0;//0.正常阅读 -1.向前翻页到上一章 1.向后翻页到下一章
    private int renderMode = 0;//0.初始化模式 1.加载中模式 2.章节模式 6.异常模式
    /**
     * Loaded chapters keyed by chapter URL; entries are added and evicted only through
     * `cacheChapter`, in step with `recentChapterUrls`.
     */
    private HashMap<String, WebChapter> chapterCache = new HashMap<>();
    /**
     * Placeholder renderers keyed by URL, shown while a chapter loads; `loadChapter` looks them up
     * by the same URL to push the loaded content or the error state into the view.
     */
    private HashMap<String, HMRenderer> rendererCache = new HashMap<>();
    /**
     * Site parsing rules, set during the rule fetch in `loadFirstChapter` and read in the next
     * step of that chain to parse the fetched page.
     */
    private WebMatcherWrapper webMatcher;

    /**
     * Returns the cached chapter for the target URL rather than `currentChapter`, so it is null
     * while the target chapter is still loading.
     */
    @Override
    public IChapter getCurrentChapterInfo() {
        return getLoadedChapter();
    }

    /**
     * Only stores the chapter passed in; `currentChapterInfo` stays null until `loadFirstChapter`
     * sets it.
     */
    public WebBookReadModel(BookReadFragment fragment, WebBook book, WebChapter webChapter, ReadBookView readerView) {
        super(fragment, book, readerView);
        this.currentChapter = webChapter;
        catalogRepository = new CatalogRepository();
    }

    /**
     * Builds a search presenter bound to the target chapter, falling back to the loaded chapter's
     * info; with neither, it returns null and no search is possible.
     */
    @Override
    protected TextGrepPresenter createTextGrepPresenter() {
        WebChapterInfo webChapterInfo = currentChapterInfo;
        if (webChapterInfo == null && currentChapter != null) {
            webChapterInfo = currentChapter.getChapterInfo();
        }
        if (webChapterInfo == null) {
            return null;
        }
        WebTextGrepPresenter textGrepPresenter = new WebTextGrepPresenter(book, webChapterInfo);
        textGrepPresenter.setCallback(new TextGrepCallback() {
            @Override
            public void onMatchSelected(int chapterIndex, String text, boolean firstPage) {
            }

            @Override
            public void onPositionFound(boolean backward, IntTriple hitPosition) {
                // The hit triple carries the chapter index first and the start and end of the
                // match after it.
                int searchTextChapterIndex = hitPosition.mFirst;
                String chapterName = null;
                // The chapter name is looked up because the hit positions include the title, while
                // `jumpToRange` takes content positions; the range is shifted by the name length
                // through `subOffset`.
                if (currentChapter != null) {
                    chapterName = currentChapter.getChapterInfo().getName();
                    if (StringUtils.isBlank(chapterName) && currentChapterInfo != null) {
                        chapterName = currentChapterInfo.getName();
                    }
                }
                int chapterNameLen = StringUtils.length(chapterName);
                Range range = new Range(hitPosition.mSecond, hitPosition.mThird);
                Range contentRange = new Range(range).subOffset(chapterNameLen);
                jumpToRange(searchTextChapterIndex, contentRange);
            }

            @Override
            public void onNoMore(boolean backward) {
                // With `backward` set, the "no next" message is shown; otherwise the "no previous"
                // message is shown.
                if (backward) {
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
        return textGrepPresenter;
    }

    /**
     * The `chapterIndex` argument is ignored: the length always comes from the current chapter's
     * name, or from the target info's name when the loaded name is blank, and is 0 when there is
     * no loaded chapter.
     */
    @Override
    public int getChapterNameLength(int chapterIndex) {
        String chapterName = null;
        if (currentChapter != null) {
            chapterName = currentChapter.getChapterInfo().getName();
            if (StringUtils.isBlank(chapterName) && currentChapterInfo != null) {
                chapterName = currentChapterInfo.getName();
            }
        }
        int chapterNameLen = StringUtils.length(chapterName);
        return chapterNameLen;
    }

    /**
     * Only a web search presenter can be valid. Validity is the result of reloading it with the
     * current target chapter, so each call re-binds the presenter to whatever chapter is current
     * now.
     */
    @Override
    protected boolean isPresenterValid(TextGrepPresenter presenter) {
        boolean valid = false;
        if (presenter instanceof WebTextGrepPresenter) {
            WebChapterInfo webChapterInfo = currentChapterInfo;
            if (webChapterInfo == null && currentChapter != null) {
                webChapterInfo = currentChapter.getChapterInfo();
            }
            valid = ((WebTextGrepPresenter) presenter).load(book, webChapterInfo);
        }
        return valid;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh, int eventType) {
    }

    @Override
    public void onRenderStart(PageRenderer renderer) {
    }

    @Override
    public ArrayList<Range> getHighlightRanges(int chapterIndex) {
        ArrayList<Range> ranges = null;
        // Highlights are returned only in reading mode 2 with a presenter that reloads
        // successfully; -1 is passed as the chapter index. Otherwise the result is null.
        if (textGrepPresenter != null && getReadingMode() == 2
                && textGrepPresenter != null && isPresenterValid(textGrepPresenter)) {
            ranges = textGrepPresenter.getResultRanges(-1);
        }
        return ranges;
    }

    @Override
    public void onRenderEnd(PageRenderer renderer) {
        // Until the book reaches state 3 a render end only re-runs `prepare()`; chapter loading
        // starts only after that.
        if (getBookState() != 3) {
            prepare();
            return;
        }
        if (currentChapterInfo == null) {
            Logging.e("WebReadDebug", "当前章节为空");
            return;
        }
        // A cached chapter only needs its pages reloaded; otherwise the chapter is fetched with
        // direction 0, which `loadChapter` treats as a forward load landing on the first page.
        String chapterUrl = currentChapterInfo.getUrl();
        WebChapter chapter = chapterCache.get(chapterUrl);
        if (chapter != null) {
            Logging.e("WebReadCheck", "chapter不为null,而显示重试,这可能是一个BUG");
            readerView.reloadPages();
        } else {
            loadChapter(chapterUrl, 0);
        }
    }

    @Override
    public void onProtocolClick(PageRenderer renderer) {
        // The fragment's activity is cast to the base activity type to pass its log bundle to the
        // protocol screen.
        HMBaseActivity activity = (HMBaseActivity) fragment.getActivity();
        RightDeclareActivity.showCodeTransferProtocol(activity, activity.getLogBundle());
    }

    // Uses the already loaded chapter if it has content, otherwise fetches the chapter saved in the reading progress
    private io.reactivex.Observable<DTO<WebChapter>> loadFirstChapter() {
        // The saved offset is read first so both branches can restore the position; it is
        // converted to a page in `createLoadObservable`, which converts it once the chapter has
        // been paginated.
        chapterOffset = book.getProgress().getLastReadChapterOffset();
        Logging.d("WebBookReadModel", "mChapterOffset = " + chapterOffset);
        io.reactivex.Observable chapterObservable;
        if (currentChapter != null && StringUtils.isNotBlank(currentChapter.getContent())) {
            currentChapterInfo = currentChapter.getChapterInfo();
            chapterObservable = io.reactivex.Observable.just(DTO.success(currentChapter));
        } else {
            // The target info is rebuilt from the saved progress; a blank URL there yields a DTO
            // carrying error code 5 and no data, which `createLoadObservable` turns into false.
            currentChapterInfo = WebChapterInfo.generateFromBookProgress(book.getProgress());
            final String chapterUrl = currentChapterInfo.getUrl();
            // Order matters in this chain: the rules must arrive and be stored in `webMatcher`
            // before the page is fetched and parsed, and the fetch runs on the io scheduler.
            chapterObservable = StringUtils.isBlank(chapterUrl) ? io.reactivex.Observable.just(new DTO(5))
                    : WebsiteRuleManager.fetchRules().subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .flatMap(new Function<DTO<WebMatcherWrapper>, io.reactivex.ObservableSource<DTO<String>>>() {
                        @Override
                        public io.reactivex.ObservableSource<DTO<String>> apply(DTO<WebMatcherWrapper> dto) throws Exception {
                            webMatcher = dto.data;
                            return io.reactivex.Observable.just(DTO.success(chapterUrl));
                        }
                    }).flatMap(new Function<DTO<String>, io.reactivex.ObservableSource<ApiResult<String>>>() {
                        @Override
                        public io.reactivex.ObservableSource<ApiResult<String>> apply(DTO<String> dto) throws Exception {
                            return BookApi.fetchPage(dto.data, null);
                        }
                    }).flatMap(new Function<ApiResult<String>, io.reactivex.ObservableSource<DTO<WebChapter>>>() {
                        @Override
                        public io.reactivex.ObservableSource<DTO<WebChapter>> apply(ApiResult<String> result) throws Exception {
                            // A failed fetch becomes a DTO holding only the error type, so the
                            // next step sees null data and reports failure.
                            return result.success() ? HMWebPage.parse(webMatcher, chapterUrl, result.data).getWebChapter()
                                    : io.reactivex.Observable.just(new DTO(result.errorType));
                        }
                    });
        }
        return chapterObservable;
    }

    @Override
    protected io.reactivex.Observable<Boolean> createLoadObservable() {
        // Turns the first chapter result into success or failure for the base class's load flow.
        return loadFirstChapter().flatMap(new Function<DTO<WebChapter>, io.reactivex.ObservableSource<Boolean>>() {
            @Override
            public io.reactivex.ObservableSource<Boolean> apply(DTO<WebChapter> dto) throws Exception {
                io.reactivex.Observable result;
                if (dto.data == null) {
                    result = io.reactivex.Observable.just(Boolean.valueOf(false));
                } else {
                    currentChapter = dto.data;
                    // Content must be present before pagination; a chapter with blank content
                    // counts as a failed load.
                    if (StringUtils.isNotBlank(currentChapter.getContent())) {
                        // Pagination has to come before `offset2TextPageIndex`, which maps the
                        // saved offset onto the pages just built. For example, an offset inside
                        // the third page gives index 2.
                        currentChapter.breakStreamPages(getPageWidth(), getPageHeight());
                        textPageIndex = currentChapter.offset2TextPageIndex(chapterOffset);
                        // `fromNext` is true so the first chapter goes to the end of the
                        // recent-URL window.
                        cacheChapter(currentChapter, true);
                        // `chapterOffset` is left set here, so `getCurrPageNode` maps it again and
                        // clears it on the first render.
                        saveReadingProgress();
                        result = io.reactivex.Observable.just(Boolean.valueOf(true));
                    } else {
                        result = io.reactivex.Observable.just(Boolean.valueOf(false));
                    }
                }
                return result;
            }
        });
    }

    @Override
    protected void onPrepared(boolean success) {
        // The title is refreshed only after a successful load, because before that there is no
        // cached chapter to name or paginate.
        super.onPrepared(success);
        if (success) {
            updateViewTitle();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        boolean animate = true;
        if (readerView != null) {
            try {
                if (getBookState() == 3) {
                    // Missing extras default to 0, so an intent without sentence data produces an
                    // empty 0..0 range.
                    int sentenceStart = intent.getIntExtra("sentence.start", 0);
                    int sentenceEnd = intent.getIntExtra("sentence.end", 0);
                    int playingTitleLength = intent.getIntExtra("key.title.length", 0);
                    this.chapterId = intent.getStringExtra("text.chapter.id");
                    sentenceOffset = intent.getIntExtra("sentence.offset", 0);
                    String playingChapterUrl = intent.getStringExtra("text.chapter.url");
                    String playingNextChapterUrl = intent.getStringExtra("key.text.next.chapter.url");
                    // When the current chapter has no next URL of its own but the player is
                    // reading that same chapter and knows the next URL, the player's value fills
                    // the gap so the reader can follow into the next chapter.
                    if (StringUtils.isNotBlank(playingNextChapterUrl) && currentChapterInfo != null
                            && StringUtils.isBlank(currentChapterInfo.getNextChapterUrl())
                            && StringUtils.isNotBlank(playingChapterUrl)
                            && TextUtils.equals(playingChapterUrl, currentChapterInfo.getUrl())) {
                        currentChapterInfo.setNextChapterUrl(playingNextChapterUrl);
                    }
                    // The range is stored first so the checks below and any refresh use the new
                    // highlight.
                    updatePlayingRange(new Range(sentenceStart, sentenceEnd), this.chapterId, sentenceOffset, playingTitleLength);
                    if (playingRange != null && sentenceOffset >= 0) {
                        TextStream textStream = getCurrentTextStream();
                        // No flip happens on the last page of a chapter that has no next URL,
                        // since there is nowhere to go.
                        if (textStream != null && !ListUtils.isEmpty(textStream.pages) && (!hasNoNextChapterUrl() || !isOnLastPage())) {
                            String currentChapterId = getCurrentChapterId();
                            int pageIndex = getCurrentOffset();
                            boolean shouldFlip;
                            // Only a view at flip state 0 is flipped; otherwise `shouldFlip` stays
                            // false.
                            if (readerView.getFlipState() == 0) {
                                // The title length is removed because the player's offsets count
                                // the chapter title and the text stream's do not. For example,
                                // offset 1210 with a 10-character title looks up position 1200 in
                                // the stream.
                                int playingPageIndex = textStream.offsetToPageIndex(sentenceOffset - playingTitleLength);
                                if (currentChapterId == null) {
                                    shouldFlip = true;
                                } else if (currentChapterId.equals(this.chapterId)) {
                                    // Within the same chapter the view flips only when narration
                                    // sits exactly one page ahead. If the user is on page 4,
                                    // narration on page 5 flips; narration on page 7 does not.
                                    shouldFlip = playingPageIndex == pageIndex + 1;
                                } else if (currentChapterInfo != null && playingChapterUrl != null
                                        && playingChapterUrl.equals(currentChapterInfo.getNextChapterUrl())) {
                                    shouldFlip = true;
                                } else {
                                    shouldFlip = false;
                                }
                            } else {
                                shouldFlip = false;
                            }
                            if (shouldFlip) {
                                // The flip is animated only when the fragment is visible.
                                boolean animated = fragment == null || !fragment.isFragmentVisible(true) ? false : animate;
                                readerView.flipToNextPage(animated);
                                Logging.d("WebBookReadModel", "翻到下一页");
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                ExceptionHandler.report("error.read.book", new RuntimeException("setPlayingRange闪退: web", e));
            }
        }
    }

    @Override
    public void onViewAttached(View view) {

    }

    @Override
    public void onViewDetached(View view) {

    }

    /**
     * Falls back to the screen size while the reader view has not been measured yet and reports 0
     * or less, so pagination always gets positive dimensions.
     */
    private int getPageWidth() {
        int readerWidth = readerView.getPageWidth();
        if (readerWidth <= 0) {
            readerWidth = CommonUtils.getScreenWidth(fragment.getContext());
        }
        return readerWidth;
    }

    private int getPageHeight() {
        int readerHeight = readerView.getPageHeight();
        if (readerHeight <= 0) {
            readerHeight = CommonUtils.getScreenHeight(fragment.getContext());
        }
        return readerHeight;
    }

    @Override
    public void setTextSize(float textSize) {

    }

    /**
     * Reads the start offset of the page on screen before repaginating, then finds the new page
     * holding that offset, so the same text stays visible after the layout change. If the page
     * began at character 3500, the new index is whichever new page contains 3500.
     */
    @Override
    public void setFont(String fontName, Font font) {
        BookPageRenderer renderer = getRenderer();
        // Anything other than a text page renderer, including null, counts as offset 0.
        int offset = renderer instanceof TextPageRenderer ? ((TextPageRenderer) renderer).getStartOffset() : 0;
        int targetTextIndex = 0;
        if (currentChapter != null) {
            currentChapter.breakStreamPages(getPageWidth(), getPageHeight());
            TextStream textStream = currentChapter.getTextStream();
            if (textStream != null && ListUtils.isNotEmpty(textStream.pages)) {
                targetTextIndex = currentChapter.offset2TextPageIndex(offset);
            }
        }
        // With no loaded chapter the view is refreshed as not visible; otherwise the recomputed
        // index is applied and the view marked visible.
        if (currentChapter == null) {
            onUserVisibleChanged(false);
            readerView.refresh();
        } else {
            //当前章节没有被清掉就继续使用
            setTextPageIndex(targetTextIndex);
            onUserVisibleChanged(true);
        }
    }

    @Override
    public void onPageChanged(int index) {
        BookPageRenderer renderer = getRenderer();
        int offset = renderer instanceof TextPageRenderer ? ((TextPageRenderer) renderer).getStartOffset() : 0;
        int targetTextIndex = 0;
        if (currentChapter != null) {
            currentChapter.breakStreamPages(getPageWidth(), getPageHeight());
            TextStream textStream = currentChapter.getTextStream();
            if (textStream != null && ListUtils.isNotEmpty(textStream.pages)) {
                targetTextIndex = currentChapter.offset2TextPageIndex(offset);
            }
        }
        if (currentChapter == null) {
            onUserVisibleChanged(false);
            readerView.refresh();
        } else {
            //当前章节没有被清掉就继续使用
            setTextPageIndex(targetTextIndex);
            onUserVisibleChanged(true);
        }
    }

    @Override
    public void downloadBook(BackEventHandler eventHandler) {

    }

    /**
     * Always -1: position here is tracked by URL and `textPageIndex`, not by a chapter number.
     */
    @Override
    public int getCurrentChapter() {
        return -1;
    }

    /**
     * Returns the page index within the chapter, not a character offset.
     */
    @Override
    public int getCurrentOffset() {
        return textPageIndex;
    }

    /**
     * Always returns false. It stores the sentence offset as the pending chapter offset, which the
     * next render or chapter load maps to a page and then clears.
     */
    @Override
    public boolean isPageVisible(int oriChapterIndex, int sentenceOffset) {
        chapterOffset = sentenceOffset;
        return false;
    }

    @Override
    public int getPageCount() {
        return 0;
    }

    @Override
    public BookPageRenderer getRenderer() {
        // Builds a renderer for the current page of the loaded chapter, repaginating first. The
        // result is null when no chapter is cached for the target or when `textPageIndex` finds no
        // page.
        BookPageRenderer renderer = null;
        WebChapter chapter = getLoadedChapter();
        if (chapter != null) {
            chapter.breakStreamPages(getPageWidth(), getPageHeight());
            TextStream textStream = chapter.getTextStream();
            if (textStream != null && !ListUtils.isEmpty(textStream.pages)) {
                TextPage textPage = ListUtils.getItem(textStream.pages, textPageIndex);
                if (textPage != null) {
                    ICatalogItem catalogItem = chapter.getChapterInfo();
                    // Chapter index 0 is passed as the default to the catalog item's index lookup.
                    renderer = new TextPageRenderer(textPage, chapter.getChapterNameLines(), textPage.layout.style, catalogItem.getChapterIndex(0), catalogItem.getName());
                }
            }
        }
        return renderer;
    }

    /**
     * Ready means any book state other than 0; the page-node and flip methods throw while it is
     * false.
     */
    @Override
    public boolean isDataReady() {
        return getBookState() != 0;
    }

    /**
     * Out-of-range values are ignored. With 6 pages only 0 to 5 are accepted; 6 or -1 leave the
     * index and the view unchanged.
     */
    public void setTextPageIndex(int textPageIndex) {
        if (currentChapter == null) {
            return;
        }
        int pageCount = currentChapter.getTextPagesCount();
        if (textPageIndex < 0 || textPageIndex >= pageCount) {
            return;
        }
        this.textPageIndex = textPageIndex;
        readerView.reloadPages();
    }

    /**
     * Stores the new playing range and refreshes the view only when the highlight change could be
     * visible. The last parameter is the title length that offsets in the range include.
     */
    private void updatePlayingRange(Range playingRange, String playingChapterId, int playingTextPageIndex, int mPlaybackChapterTitleLength) {
        boolean needUpdateView = false;
        Range oldPlayingRange;
        this.playingTitleLength = mPlaybackChapterTitleLength;
        // The same chapter and the same range only update the sentence offset, avoiding a redraw
        // for each progress tick within one sentence.
        if (playingChapterId.equals(chapterId) && this.playingRange != null && this.playingRange.equals(playingRange)) {
            this.sentenceOffset = playingTextPageIndex;
        } else {
            oldPlayingRange = this.playingRange;
            this.playingRange = playingRange;
            this.sentenceOffset = playingTextPageIndex;

            int readingMode = readerView.getFlipState();
            // Clearing the range needs a redraw only if a range was drawn before.
            if (playingRange == null) {
                needUpdateView = oldPlayingRange != null;
            } else if (currentChapter != null) {
                // `end - 1` is used because the range end is exclusive: a range 100..150 ends on
                // whichever page holds character 149.
                int startPageIndex = currentChapter.offset2TextPageIndex(playingRange.start);
                int endPageIndex = currentChapter.offset2TextPageIndex(playingRange.end - 1);

                // Refresh when the range starts or ends on the current page, spans it, ends on the
                // previous page while the flip state is 2, or starts on the next page while the
                // flip state is 1. With page 3 shown, pages 2..4 refresh; pages 5..6 at flip state
                // 0 do not.
                needUpdateView = !(endPageIndex != textPageIndex && startPageIndex != textPageIndex
                        && !(endPageIndex > textPageIndex && startPageIndex < textPageIndex)
                        && !(endPageIndex == textPageIndex - 1 && readingMode == 2)
                        && !(startPageIndex == textPageIndex + 1 && readingMode == 1));
            }
            Logging.d("WebReadDebug", "needRefresh:" + needUpdateView);
            //数据出去了，画面还在上一个图片，则页面刷新
            if (needUpdateView) {
                readerView.refresh();
            }
        }
    }

    private String getCurrentChapterId() {
        if (currentChapter == null) {
            return null;
        }
        WebChapterInfo webChapterInfo = currentChapter.getChapterInfo();
        if (webChapterInfo == null) {
            return null;
        } else {
            return webChapterInfo.id;
        }
    }

    /**
     * Returns no stream for a missing or pay chapter, so `onNewIntent` skips page following for
     * those chapters.
     */
    private TextStream getCurrentTextStream() {
        TextStream textStream;
        BaseChapter chapter = getLoadedChapter();
        if (chapter == null || TextChapter.isPayChapter(book, chapter)) {
            textStream = null;
        } else {
            textStream = chapter.getTextStream();
        }
        return textStream;
    }

    private boolean hasNoNextChapterUrl() {
        return currentChapter == null || currentChapter.getChapterInfo() == null
                || StringUtils.isBlank(currentChapter.getChapterInfo().getNextChapterUrl());
    }

    /**
     * True only when a chapter is loaded and the index is its last page; with 8 pages that is
     * index 7. With no chapter loaded it logs and returns false.
     */
    private boolean isOnLastPage() {
        boolean isOnLastPage = false;
        BaseChapter chapter = getLoadedChapter();
        if (chapter == null) {
            Logging.e("WebReadDebug", "current chapter is null");
        } else {
            int pageCount = chapter.getTextPagesCount();
            if (pageCount - 1 == textPageIndex) {
                isOnLastPage = true;
            } else {
                isOnLastPage = false;
            }
        }
        return isOnLastPage;
    }

    @Override
    public void onChapterReady() {
        // Drops the playing range so the old sentence highlight is not drawn on the newly ready
        // chapter.
        playingRange = null;
        readerView.refresh();
    }

    /**
     * Flips the view back one page, then queues a player resync to the new position.
     */
    @Override
    public void onStart() {
        readerView.flipToPrevPage(true);
        scheduleRefresh();
    }

    @Override
    public void onStop() {
        readerView.flipToNextPage(true);
        scheduleRefresh();
    }

    /**
     * Removing any pending message before posting collapses repeated calls into one resync. Delay
     * 0 still defers it to a later turn of the message loop, after the flip has updated
     * `textPageIndex`.
     */
    private void scheduleRefresh() {
        refreshHandler.removeMessages(MSG_REFRESH);
        refreshHandler.sendEmptyMessageDelayed(MSG_REFRESH, 0);
    }

    private static final int MSG_REFRESH = 1;

    /**
     * A handler made with the no-argument constructor uses the looper of the thread that builds
     * this model. It reads `currentChapter` and `textPageIndex` when the message runs, not when it
     * is posted.
     */
    @SuppressLint("HandlerLeak")
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH:
                    syncPlayerPosition(currentChapter, textPageIndex);
                    break;
            }
        }
    };

    @Override
    public void onSaveState() {
        if (currentChapter == null || currentChapter.getChapterInfo() == null) {
            return;
        }
        String preChapterUrl = currentChapter.getChapterInfo().getPreChapterUrl();
        if (StringUtils.isBlank(preChapterUrl)) {
            return;
        }
        beforeChapterJump();
        // The new info has an empty name and is filled in only once the chapter loads;
        // `updateViewTitle` then uses the parsed name.
        currentChapterInfo = new WebChapterInfo(book.getBookId(), "", preChapterUrl);
        this.textPageIndex = 0;
        readerView.reloadPages();
    }

    @Override
    public void onRestoreState() {
        if (currentChapter == null || currentChapter.getChapterInfo() == null) {
            return;
        }
        String nextChapterUrl = currentChapter.getChapterInfo().getNextChapterUrl();
        if (StringUtils.isBlank(nextChapterUrl)) {
            return;
        }
        beforeChapterJump();
        currentChapterInfo = new WebChapterInfo(book.getBookId(), "", nextChapterUrl);
        this.textPageIndex = 0;
        readerView.reloadPages();
    }

    @Override
    public int getFlipTypeToPrevPage(int direction) {
        int flipType;
        if (getBookState() != 3) {
            flipType = 0;
        } else if (currentChapter == null) {
            flipType = 0;
        } else {
            if (textPageIndex < 0) {
                textPageIndex = 0;
            }
            if (textPageIndex > 0) {
                //当前章节翻页
                flipType = 1;
            } else {
                WebChapterInfo preChapterInfo = currentChapter.getChapterInfo();
                if (preChapterInfo == null) {
                    flipType = 0;
                } else if (StringUtils.isNotBlank(currentChapter.getChapterInfo().getPreChapterUrl())) {
                    //有上一章
                    flipType = 1;
                } else {
                    flipType = 0;
                }
            }
        }
        return flipType;
    }

    @Override
    public int getFlipTypeToNextPage(int direction) {
        int flipType;
        if (getBookState() != 3) {
            flipType = 0;
        } else if (currentChapter == null) {
            flipType = 0;
        } else {
            int totalPageCount = currentChapter.getTextPagesCount();
            // With 10 pages, indexes 0 to 8 flip inside the chapter; index 9 depends on the next
            // URL.
            if (textPageIndex < totalPageCount - 1) {
                //当前章节翻页
                flipType = 1;
            } else {
                WebChapterInfo nextChapterInfo = currentChapter.getChapterInfo();
                if (nextChapterInfo == null) {
                    flipType = 1;
                } else if (StringUtils.isNotBlank(currentChapter.getChapterInfo().getNextChapterUrl())) {
                    //有下一章
                    flipType = 1;
                } else {
                    flipType = 0;
                }
            }
        }
        return flipType;
    }

    /**
     * Sets the title as the chapter name plus a page summary. The name set on the target info
     * wins; the parsed chapter name is used when that is blank.
     */
    private void updateViewTitle() {
        String chapterName = "";
        String pageInfo = null;
        if (getBookState() == 3 && currentChapterInfo != null) {
            //chapterName + pageInfo，优先使用用户自己的章节名字
            chapterName = currentChapterInfo.getName();
            String chapterUrl = currentChapterInfo.getUrl();
            // Re-syncs `currentChapter` with the target URL, so it becomes null when the target
            // chapter is still loading; the title then shows only the target's name.
            currentChapter = chapterCache.get(chapterUrl);

            if (currentChapter != null) {
                TextPage textPage = currentChapter.getTextPage(textPageIndex);
                if (textPage != null) {
                    pageInfo = PageSummary.format(textPage);
                }
                if (StringUtils.isBlank(chapterName)) {
                    //当前title是空的，与解析到的结果更新
                    WebChapterInfo webChapterInfo = currentChapter.getChapterInfo();
                    if (webChapterInfo != null) {
                        chapterName = webChapterInfo.getName();
                    }
                }
            }
            fragment.setChapterTitle(chapterName, pageInfo, false);
        } else {
            fragment.setChapterTitle(null, null, false);
        }
    }

    @Override
    public void flippedToPrevPage(boolean fromOnFlip, int fromTo) {
        if (!isDataReady()) {
            throw new IllegalStateException("数据还没有准备好,不能调用flippedToPrevPage方法");
        }
        flipDirection = -1;
        if (textPageIndex < 0) {
            textPageIndex = 0;
        }
        // At page 0 the target becomes the previous chapter. A null previous URL clears the target
        // and returns early, leaving the title as it was.
        if (textPageIndex == 0) {//到上一章
            WebChapterInfo oldChapterInfo = currentChapterInfo;
            if (currentChapter != null && currentChapter.getChapterInfo() != null && currentChapter.getChapterInfo().getPreChapterUrl() != null) {
                currentChapterInfo = new WebChapterInfo(book.getBookId(), "", currentChapter.getChapterInfo().getPreChapterUrl());
            } else {
                currentChapterInfo = null;
            }
            if (currentChapterInfo == null) {
                return;
            }
            WebChapter cachedChapter = chapterCache.get(currentChapterInfo.getUrl());
            int oldTextPageIndex = textPageIndex;
            // A cached previous chapter opens on its last page, e.g. index 7 of 8. An uncached one
            // starts at 0 until `loadChapter` sets the last page after fetching.
            if (cachedChapter != null && cachedChapter.getTextPagesCount() > 0) {
                textPageIndex = cachedChapter.getTextPagesCount() - 1;
            } else {
                textPageIndex = 0;
            }
            // `fromOnFlip` is inverted into the `userFlip` flag that `notifyChapterChanged` uses
            // to decide whether to resync the player.
            onChapterChanged(currentChapterInfo, textPageIndex, oldChapterInfo, oldTextPageIndex, !fromOnFlip);
            // The chapter-switch event is reported only when an old target existed and differs
            // from the new one.
            if (oldChapterInfo != null && !oldChapterInfo.equals(currentChapterInfo)) {
                onChapterSwitched(currentChapterInfo, oldChapterInfo);
            }
        } else {
            WebChapterInfo oldChapterInfo = currentChapterInfo;
            int oldTextPageIndex = textPageIndex;
            textPageIndex--;
            onChapterChanged(currentChapterInfo, textPageIndex, oldChapterInfo, oldTextPageIndex, !fromOnFlip);
        }
        updateViewTitle();
    }

    @Override
    public void flippedToNextPage(boolean fromOnFlip, int fromTo) {
        if (!isDataReady()) {
            throw new IllegalStateException("数据还没有准备好,不能调用flippedToNextPage方法");
        }
        if (currentChapter != null) {
            flipDirection = 1;
            int totalPageCount = currentChapter.getTextPagesCount();
            if (textPageIndex < 0) {
                textPageIndex = 0;
            }
            if (textPageIndex < totalPageCount - 1) {
                WebChapterInfo oldChapterInfo = currentChapterInfo;
                // Post-increment keeps the old index for the listener while moving to the next
                // page.
                int oldPageIndex = textPageIndex++;
                onChapterChanged(currentChapterInfo, textPageIndex, oldChapterInfo, oldPageIndex, !fromOnFlip);
            } else {
                //到下一章首页
                WebChapterInfo oldChapterInfo = currentChapterInfo;
                if (currentChapter != null && currentChapter.getChapterInfo() != null) {
                    Logging.d("WebBookReadModel", "更新mCurrentChapterInfo");
                    // The next URL is copied even if blank; the page-node methods then look up the
                    // cache and start a load for that URL.
                    currentChapterInfo = new WebChapterInfo(book.getBookId(), "", currentChapter.getChapterInfo().getNextChapterUrl());
                } else {
                    Logging.d("WebBookReadModel", "更新mCurrentChapterInfo=null");
                    currentChapterInfo = null;
                }
                int oldTextPageIndex = textPageIndex;
                textPageIndex = 0;
                onChapterChanged(currentChapterInfo, textPageIndex, oldChapterInfo, oldTextPageIndex, !fromOnFlip);
                if (oldChapterInfo != null && !oldChapterInfo.equals(currentChapterInfo)) {
                    onChapterSwitched(currentChapterInfo, oldChapterInfo);
                }
            }
            updateViewTitle();
        }
    }

    private String getCurrentChapterName() {
        String currentChapterName;
        if (currentChapter == null) {
            currentChapterName = null;
        } else {
            WebChapterInfo webChapterInfo = currentChapter.getChapterInfo();
            if (webChapterInfo == null) {
                currentChapterName = null;
            } else {
                currentChapterName = webChapterInfo.getName();
            }
        }
        return currentChapterName;
    }

    @Override
    public PageRenderer getPrevPageNode(PageRenderer.IOnPageDataChangedListener listener) {
        if (!isDataReady()) {
            throw new IllegalStateException("书籍准备工作未完成，无法翻页");
        }
        HMRenderer page;
        if (textPageIndex < 0) {
            textPageIndex = 0;
        }
        // `startTtsForPage` runs before the renderer is made, and so before the view shows the
        // page.
        if (textPageIndex > 0) {
            renderMode = 2;
            int pageIndex = textPageIndex - 1;
            startTtsForPage();
            page = HMRenderer.createForChapterPage(this, currentChapter, pageIndex, listener);
        } else {
            String preChapterUrl = currentChapter.getChapterInfo().getPreChapterUrl();
            // An uncached previous chapter gets a placeholder renderer reused across calls, and a
            // load with direction -1 so it opens on its last page.
            WebChapter chapter = chapterCache.get(preChapterUrl);
            if (chapter == null) {
                renderMode = 1;
                page = rendererCache.get(preChapterUrl);
                if (page == null) {
                    page = HMRenderer.createForText(this, (String) null, listener);
                    rendererCache.put(preChapterUrl, page);
                }
                loadChapter(preChapterUrl, -1);
            } else {
                renderMode = 2;
                // The cached previous chapter is repaginated at the current size, and its
                // placeholder is dropped since real content is available.
                chapter.breakStreamPages(getPageWidth(), getPageHeight());
                int pageIndex = chapter.getTextPagesCount() - 1;
                rendererCache.remove(preChapterUrl);
                startTtsForPage();
                page = HMRenderer.createForChapterPage(this, chapter, pageIndex, listener);
            }
        }
        return page;
    }

    /**
     * Resolves the target URL against the cache: null when there is no target or it has not loaded
     * yet.
     */
    public WebChapter getLoadedChapter() {
        if (currentChapterInfo == null) {
            return null;
        }
        return chapterCache.get(currentChapterInfo.getUrl());
    }

    @Override
    public PageRenderer getCurrPageNode(PageRenderer.IOnPageDataChangedListener listener) {
        if (!isDataReady()) {
            throw new IllegalStateException("数据还没有初始化完成");
        }
        HMRenderer node;
        int state = getBookState();
        if (state == 1) {
            renderMode = 1;
            node = HMRenderer.createForText(this, (String) null, listener);
        } else if (state == 4) {
            renderMode = 6;
            node = HMRenderer.createForBlank(this, listener);
        } else {
            // A pending offset, from progress or `isPageVisible`, is applied once here and
            // cleared, so later renders keep the page the user flips to.
            if (chapterOffset > 0 && currentChapter != null) {
                textPageIndex = currentChapter.offset2TextPageIndex(chapterOffset);
                chapterOffset = 0;
            }
            if (currentChapterInfo == null) {
                renderMode = 6;
                node = HMRenderer.createForBlank(this, listener);
            } else {
                String url = currentChapterInfo.getUrl();
                currentChapter = chapterCache.get(url);
                if (currentChapter != null) {
                    renderMode = 2;
                    currentChapter.breakStreamPages(getPageWidth(), getPageHeight());
                    startTtsForPage();
                    node = HMRenderer.createForChapterPage(this, currentChapter, textPageIndex, listener);
                } else {
                    // An existing placeholder is returned as is and no further load is started.
                    // This way, repeated render requests for one URL trigger a single
                    // `loadChapter`, which the first request started.
                    node = rendererCache.get(url);
                    if (node == null) {
                        renderMode = 1;
                        node = HMRenderer.createForText(this, getCurrentChapterName(), listener);
                        rendererCache.put(url, node);
                        loadChapter(url, 0);
                    }
                }
            }
        }
        return node;
    }

    @Override
    public PageRenderer getNextPageNode(PageRenderer.IOnPageDataChangedListener listener) {
        if (!isDataReady()) {
            throw new IllegalStateException("数据还没有初始化完成");
        }
        HMRenderer node;
        int totalPageCount = currentChapter.getTextPagesCount();
        // With 10 pages, indexes 0 to 8 render page index plus one from the same chapter; index 9
        // or a negative index go to the next chapter.
        if (textPageIndex >= 0 && textPageIndex < totalPageCount - 1) {
            renderMode = 2;
            int pageIndex = textPageIndex + 1;
            startTtsForPage();
            node = HMRenderer.createForChapterPage(this, currentChapter, pageIndex, listener);
        } else {
            String nextChapterUrl = currentChapter.getChapterInfo().getNextChapterUrl();
            WebChapter nextChapter = chapterCache.get(nextChapterUrl);
            if (nextChapter == null) {
                renderMode = 1;
                node = rendererCache.get(nextChapterUrl);
                if (node == null) {
                    node = HMRenderer.createForText(this, (String) null, listener);
                    rendererCache.put(nextChapterUrl, node);
                }
                // Direction 1 marks a forward load, so the loaded chapter opens on its first page.
                loadChapter(nextChapterUrl, 1);
            } else {
                renderMode = 2;
                nextChapter.breakStreamPages(getPageWidth(), getPageHeight());
                rendererCache.remove(nextChapterUrl);
                startTtsForPage();
                node = HMRenderer.createForChapterPage(this, nextChapter, 0, listener);
            }
        }
        return node;
    }

    @SuppressLint("CheckResult")
    private void loadChapter(final String url, int flipDirection) {
        if (flipDirection != 0) {
            this.flipDirection = flipDirection;
        }
        catalogRepository.getChapter((WebBook) book, url).subscribe(
                new Consumer<DTO<IChapter>>() {
                    @Override
                    public void accept(DTO<IChapter> dto) throws Exception {
                        WebChapter chapter = (WebChapter) dto.data;
                        if (chapter != null) {
                            // The field is read when the result arrives, not when the load
                            // started, so a later flip can change which way this chapter is placed
                            // and cached.
                            boolean fromNext = WebBookReadModel.this.flipDirection == 0 || WebBookReadModel.this.flipDirection == 1;
                            chapter.breakStreamPages(getPageWidth(), getPageHeight());

                            // Caching comes before the neighbour lookup so the new URL is already
                            // in `recentChapterUrls`. For example, loading c forward into [a, b]
                            // gives [a, b, c], and c's previous URL is found as b.
                            cacheChapter(chapter, fromNext);
                            WebChapterInfo webChapterInfo = chapter.getChapterInfo();
                            if (fromNext) {
                                // A missing previous URL on the parsed page is taken from the
                                // chapter cached just before it. The target info gets the same
                                // value only when it is the chapter that just loaded.
                                String cachedPreUrls = getPreChapterUrlFromCache(url);
                                if (StringUtils.isBlank(webChapterInfo.getPreChapterUrl())) {
                                    webChapterInfo.setPreChapterUrl(cachedPreUrls);
                                }
                                //当前章节的上一章url为空，补充它
                                if (currentChapterInfo != null && StringUtils.isBlank(currentChapterInfo.getPreChapterUrl())) {
                                    String webChapterUrl = webChapterInfo.getUrl();
                                    String currentChapterInfoUrl = currentChapterInfo.getUrl();
                                    if (webChapterUrl != null && TextUtils.equals(webChapterUrl, currentChapterInfoUrl)) {
                                        currentChapterInfo.setPreChapterUrl(cachedPreUrls);
                                    }
                                }
                            } else {
                                // The mirror case for backward loads: a missing next URL is taken
                                // from the chapter cached right after this one in the window.
                                String cachedPreUrls = getNextChapterUrlFromCache(url);
                                if (StringUtils.isBlank(webChapterInfo.getNextChapterUrl())) {
                                    webChapterInfo.setNextChapterUrl(cachedPreUrls);
                                }
                                //当前章节的下一章url为空，补充它
                                if (currentChapterInfo != null && StringUtils.isBlank(currentChapterInfo.getNextChapterUrl())) {
                                    String webChapterUrl = webChapterInfo.getUrl();
                                    String currentChapterInfoUrl = currentChapterInfo.getUrl();
                                    if (webChapterUrl != null && TextUtils.equals(webChapterUrl, currentChapterInfoUrl)) {
                                        currentChapterInfo.setNextChapterUrl(cachedPreUrls);
                                    }
                                }
                            }

                            WebChapter currentChapter = chapter;
                            int newTextPageIndex = 0;
                            if (fromNext) {
                                newTextPageIndex = 0;
                            } else {
                                // Backward loads open on the last page, e.g. 7 for 8 pages. A
                                // chapter with no pages gives -1, which the next check turns into
                                // 0.
                                newTextPageIndex = currentChapter.getTextPagesCount() - 1;
                            }
                            if (newTextPageIndex < 0) {
                                newTextPageIndex = 0;
                            }
                            //控制mTextPageIndex
                            if (currentChapterInfo != null && url.equals(currentChapterInfo.getUrl())) {
                                textPageIndex = newTextPageIndex;
                            }
                            // A pending offset overrides the first or last page choice when the
                            // chapter is still the target, and is then cleared.
                            if (chapterOffset > 0 && currentChapterInfo != null && url.equals(currentChapterInfo.getUrl())) {
                                textPageIndex = currentChapter.offset2TextPageIndex(chapterOffset);
                                chapterOffset = 0;
                            }
                            renderMode = 2;
                            HMRenderer renderer = rendererCache.get(url);
                            if (renderer != null) {
                                // The placeholder gets `newTextPageIndex`, the first or last page,
                                // whatever the offset handling above set.
                                renderer.updateState(renderMode, chapter, newTextPageIndex);
                            }
                            readerView.reloadPages();
                            updateViewTitle();
                            startTtsForPage();
                        } else {
                            // Null data means the request returned no chapter. The placeholder, if
                            // any, switches to error mode 6, so the user sees a failure instead of
                            // an endless loading page.
                            Logging.e("WebReadDebug", "请求章节内容出错");
                            HMRenderer renderer = rendererCache.get(url);
                            if (renderer != null) {
                                renderMode = 6;
                                renderer.updateState(renderMode, null, 0);
                                readerView.reloadPages();
                            }
                        }
                    }
                },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A thrown error is handled the same way as empty data: the waiting
                        // placeholder switches to error mode. Without a placeholder nothing is
                        // shown.
                        HMRenderer renderer = rendererCache.get(url);
                        if (renderer != null) {
                            renderMode = 6;
                            renderer.updateState(renderMode, null, 0);
                            readerView.reloadPages();
                        }
                    }
                }
        );
    }

    /**
     * Returns the URL just before this one in the window. This is only meaningful because
     * `cacheChapter` keeps the list in reading order. With [a, b, c], url b gives a.
     */
    private String getPreChapterUrlFromCache(String url) {
        int idx = recentChapterUrls.indexOf(url);
        String preChapterUrl = ListUtils.getItem(recentChapterUrls, idx - 1);
        Logging.d("WebReadDebug", "上一章URL没有解析到，从缓存中读取:" + preChapterUrl);
        return preChapterUrl;
    }

    /**
     * Returns the URL just after this one in the window; with [a, b, c], url b gives c.
     */
    private String getNextChapterUrlFromCache(String url) {
        int idx = recentChapterUrls.indexOf(url);
        String nextChapterUrl = ListUtils.getItem(recentChapterUrls, idx + 1);
        Logging.d("WebReadDebug", "下一章URL没有解析到，从缓存中读取:" + nextChapterUrl);
        return nextChapterUrl;
    }

    /**
     * Up to 5 chapter URLs in reading order, earliest first. It decides which entries stay in
     * `chapterCache` and serves as a fallback for missing neighbour URLs.
     */
    private List<String> recentChapterUrls = new ArrayList<>(5);

    /**
     * Stores a chapter and keeps the window at 5 URLs. Forward movement appends and evicts from
     * the front; backward movement prepends and evicts from the back. For [a, b, c, d, e], forward
     * f gives [b, c, d, e, f]; backward z gives [z, a, b, c, d].
     */
    private void cacheChapter(WebChapter chapter, boolean fromNext) {
        if (chapter == null || chapter.getChapterInfo() == null) {
            return;
        }
        String cacheUrl = chapter.getChapterInfo().getUrl();
        // A URL already in the window returns early and leaves the existing `chapterCache` entry
        // as it is, so a second load of the same URL does not replace the stored chapter.
        if (recentChapterUrls.contains(cacheUrl)) {
            return;
        }
        if (recentChapterUrls.size() == 5) {
            String removeUrl;
            if (fromNext) {
                //往后走，那么清除前面最旧的章节
                removeUrl = recentChapterUrls.remove(0);
            } else {
                //往前走，那么清除后面最旧的章节
                removeUrl = recentChapterUrls.remove(4);
            }
            // The evicted URL's placeholder is dropped too, so both caches stay within the same 5
            // URLs.
            chapterCache.remove(removeUrl);
            rendererCache.remove(removeUrl);
        }
        if (fromNext) {
            recentChapterUrls.add(cacheUrl);
        } else {
            recentChapterUrls.add(0, cacheUrl);
        }
        chapterCache.put(cacheUrl, chapter);
    }

    @Override
    public Pair<Boolean, Boolean> getStateFlags() {
        Pair<Boolean, Boolean> flipEnabled;
        if (currentChapter != null && currentChapter.getChapterInfo() != null) {
            String preChapterUrl = currentChapter.getChapterInfo().getPreChapterUrl();
            String nextChapterUrl = currentChapter.getChapterInfo().getNextChapterUrl();
            boolean preEnabled = StringUtils.isNotBlank(preChapterUrl);
            boolean nextEnabled = StringUtils.isNotBlank(nextChapterUrl);
            flipEnabled = new Pair(preEnabled, nextEnabled);
        } else {
            flipEnabled = super.getStateFlags();
        }
        return flipEnabled;
    }

    @Override
    public void changeBook(IBook book) {
        // Local state is cleared before the base class switches books, so no chapter or renderer
        // of the old book can be looked up afterwards.
        resetState();
        super.changeBook(book);
    }

    /**
     * Switches to another book starting at the given chapter. Null input, the same objects, or the
     * same book id with the same chapter URL all return without change. The URL comparison reads
     * the new chapter's info, which must be set.
     */
    public void switchBook(IBook book, WebChapter chapter) {
        if (book == null || chapter == null) {
            return;
        } else if (this.book == book && this.currentChapter == chapter) {
            return;
        } else if (TextUtils.equals(this.book.getBookId(), book.getBookId())
                && this.currentChapter != null && TextUtils.equals(chapter.getChapterInfo().getUrl(), this.currentChapter.getChapterInfo().getUrl())) {
            return;
        }
        resetState();
        this.currentChapter = chapter;
        super.changeBook(book);
    }

    /**
     * Empties every chapter, renderer and URL cache and returns the position and render mode to
     * their starting values.
     */
    private void resetState() {
        currentChapter = null;
        chapterCache.clear();
        currentChapterInfo = null;
        textPageIndex = 0;
        renderMode = 0;
        rendererCache.clear();
        recentChapterUrls.clear();
    }


    private void onChapterChanged(ICatalogItem currentChapterInfo, int textPageIndex, ICatalogItem preChapterInfo, int oldTextPageIndex, boolean userFlip) {
        notifyChapterChanged(currentChapterInfo, textPageIndex, preChapterInfo, oldTextPageIndex, userFlip);
    }

    /**
     * Forwards the change to the page loader, then re-resolves `currentChapter` for the new
     * target, which is null if the target has not loaded. The player is resynced only for user
     * flips while its state is 4, and progress is saved in every case.
     */
    private void notifyChapterChanged(ICatalogItem currentChapterInfo, int textPageIndex, ICatalogItem preChapterInfo, final int oldTextPageIndex, boolean userFlip) {
        if (pageLoader != null) {
            pageLoader.onChapterChanged(currentChapterInfo, textPageIndex, preChapterInfo, oldTextPageIndex, userFlip);
        }
        currentChapter = getLoadedChapter();
        if (currentChapter != null) {
            PlayerService player = HMApp.getPlayer();
            if (userFlip && player != null && player.getState() == 4) {
                syncPlayerPosition(currentChapter, textPageIndex);
            }
        }
        saveReadingProgress();
    }

    /**
     * Reports entering a new chapter, marking it as spoken reading when the player state is 4 or
     * 3, or 5 with pause cause 0. `&&` binds tighter than `||`, so the pause cause is only checked
     * for state 5.
     */
    private void onChapterSwitched(ICatalogItem currentChapterInfo, ICatalogItem preChapterInfo) {
        if (pageLoader != null) {
            pageLoader.onChapterInfoChanged(currentChapterInfo, preChapterInfo);
        }
        boolean isTtsReading = false;
        PlayerService player = HMApp.getPlayer();
        if (player != null) {
            int state = player.getPauseCause();
            int mode = player.getState();
            if (mode == 4 || mode == 3 || mode == 5 && state == 0) {
                isTtsReading = true;
            }
        }
        BookReadStat.reportEnterNewChapter(fragment.getPagePath(), book, -1,
                fragment.getArguments(), isTtsReading);
    }

    /**
     * Saves progress only in reading mode 0 and only for books on the shelf. The shelf check is
     * asynchronous and the write runs on a single-thread executor. The position is read when the
     * task runs, not when it is queued, so it reflects any flips made meanwhile.
     */
    @SuppressLint("CheckResult")
    private void saveReadingProgress() {
        if (getReadingMode() == 0) {
            ShelfManager.getInstance().isOnShelf(book.getBookId()).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    if (aBoolean) {
                        CommonExecutor.executeSingle(new Runnable() {
                            @Override
                            public void run() {
                                if (currentChapterInfo != null) {
                                    BookProgress progress = new BookProgress();
                                    progress.setBookId(book.getBookId());
                                    PlayerService player = HMApp.getPlayer();
                                    // The read type records whether the player was playing at save
                                    // time.
                                    if (player == null || !player.isPlaying()) {
                                        progress.readType = Book.BOOK_READ_TYPE_READ;
                                    } else {
                                        progress.readType = Book.BOOK_READ_TYPE_TTS;
                                    }
                                    int pageIndex = textPageIndex;
                                    // The offset stored is the start of the current page inside
                                    // `currentChapter`, so a restore lands at the top of that
                                    // page.
                                    if (pageIndex >= 0) {
                                        progress.chapterOffset = BaseChapter.getPageOffset(currentChapter, pageIndex);
                                        Logging.d("WebBookReadModel", "saveLocation: " + progress.chapterOffset + "/" + pageIndex);
                                        progress.url = currentChapterInfo.getUrl();
                                        progress.lastReadTime = DateTimeUtil.getServerTime();
                                        book.setProgress(progress);
                                        BookConfigStore.getInstance().saveBook(book);
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Moves the speech player to the page being shown, only when its state is 3 or 4. The page's
     * start offset is converted to a chapter offset with the title taken into account. A different
     * queue is installed and played from there; the same queue just seeks.
     */
    private void syncPlayerPosition(final IChapter chapter, final int textIndex) {
        PlayerService player = HMApp.getPlayer();
        if (player == null) {
            return;
        }
        int playerMode = player.getState();
        if (playerMode != 3 && playerMode != 4) {
            return;
        }
        // A missing chapter or page falls back to offset 0, the chapter start.
        if (chapter == null) {
            chapterOffset = 0;
        } else {
            TextPage textPage = ((BaseChapter) chapter).getTextPage(textIndex);
            if (textPage == null) {
                chapterOffset = 0;
            } else {
                int sentenceOffset = textPage.getStartOffset();
                chapterOffset = PlaybackOffsetHelper.toChapterOffset(sentenceOffset, chapter.getChapterInfo().getName());
            }
        }
        PlayQueue queue = ChapterHelper.createPlayQueue(book, null, chapter);
        PlayQueue currentPlayQueue = player.getPlayQueue();
        // Replacing the queue resets playback, so it happens only when the queue differs;
        // otherwise seeking keeps the current queue.
        if (currentPlayQueue == null || !currentPlayQueue.isSameAs(queue)) {
            player.setPlayQueue(queue);
            player.playFromOffset(chapterOffset, true);
        } else {
            player.seekTo(chapterOffset, false);
        }
    }

    /**
     * Reloads the player queue for the loaded chapter from position 0 when the pause cause is 0, 1
     * or 3; other pause causes or no player leave it alone.
     */
    public void startTtsForPage() {
        //朗读
        PlayerService player = HMApp.getPlayer();
        if (player != null) {
            int status = player.getPauseCause();
            if (status == 0 || 1 == status || 3 == status) {
                ChapterPlaybackLoader playbackLoader = new ChapterPlaybackLoader(fragment.getActivity(), null);
                PlayQueue queue = ChapterHelper.createPlayQueue(book, null,
                        getLoadedChapter());
                playbackLoader.load(book, queue, 0);
            }
        }
    }

    @Override
    public void onActivityAttached(HMBaseActivity activity) {
        if (currentChapter.getChapterInfo() == null) {
            return;
        }
        if (HMBaseActivity.checkActivity(activity)) {
            WebChapterInfo chapterInfo = currentChapter.getChapterInfo();
            ErrorCorrectionActivity.webErrorForReaderMode(activity, chapterInfo.getName(), 0, chapterInfo.getUrl(), 0);
        }
    }

    @Override
    public void release() {
        super.release();
        releaseResources();
    }

    private void releaseResources() {

    }
}
