/*
 * Base model for reading one book in a page view: it loads the book in the background, tracks a
 * numeric book state, caches bookmarks per chapter index and drives the full-text search dialog
 * and its highlighted results. prepare leads to prepareImpl, which subscribes to the subclass's
 * createLoadObservable on an IO thread. The result arrives on the main thread, sets the state,
 * notifies the reader view and then calls the onPrepared hook. changeBook and release cancel that
 * subscription and drop the search presenter. Search moves displayState from 0 to 1 when the
 * dialog opens, to 2 when a hit is shown, and back to 0 on hide; many members are empty hooks or
 * abstract for subclasses.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.epub;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.epub.bean.IntTriple;
import com.iflytek.lab.bean.Pair;
import com.iflytek.lab.bean.Range;
import com.iflytek.lab.handler.Dispatch;
import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.NumberUtils;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.util.rx.RxUtils;
import com.iflytek.lab.widget.HMToast;
import com.iflytek.lab.widget.bookview.BookViewModel;
import com.alnedex.hmreader.app.base.BackEventHandler;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.Bookmark;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.IChapter;
import com.alnedex.hmreader.app.biz.book.domain.BookRecommendation;
import com.alnedex.hmreader.app.biz.book.domain.Font;
import com.alnedex.hmreader.app.biz.book.catalog.bookmark.data.BookmarkManager;
import com.alnedex.hmreader.app.biz.book.reading.grep.TextGrepPresenter;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayerService;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadFragment;
import com.alnedex.hmreader.app.biz.book.reading.ui.SearchEntryDialog;
import com.alnedex.hmreader.app.biz.book.reading.ui.TextGrepDialog;
import com.alnedex.hmreader.app.biz.book.reading.ui.shelf.ReadBookView;
import com.alnedex.hmreader.app.biz.book.store.ui.BookRecommendationActivity;
import com.alnedex.hmreader.app.biz.config.ConfigManager;
import com.alnedex.hmreader.app.biz.converter.bookview.model.ReadModelListener;
import com.alnedex.hmreader.app.biz.converter.bookview.view.EpubBookView;
import com.alnedex.hmreader.common.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Also acts as the view model for the page renderer, answering layout, chapter name and
 * spoken-range queries and reacting to render callbacks.
 */
public abstract class BookReadModel implements BookViewModel, EpubBookView {

    protected final BookReadFragment fragment;

    /**
     * Told whether data for a type-3 book is ready; true continues into prepareImpl, false sets
     * the error state.
     */
    public interface PrepareCallback {
        void onPrepared(boolean isReady);
    }

    /**
     * Subscription of the current load; it is disposed and cleared whenever the book changes or
     * the model is released.
     */
    private io.reactivex.disposables.Disposable disposable;

    // 书籍状态：0 无，1 准备中，2 加载中，3 就绪，4 出错，5 已释放
    private int bookState = 0;

    /**
     * Bookmarks cached per chapter index; a missing key means that chapter was never loaded or was
     * removed.
     */
    private SparseArray<List<Bookmark>> bookmarksMap = new SparseArray<>();

    // 全文检索状态：0 未检索，1 检索对话框显示中，2 显示检索结果
    private int displayState = 0;

    protected IBook book;

    protected ReadBookView readerView;

    protected ReadModelListener pageLoader;

    protected BookChapterModel.ChapterCallback viewCallback;

    /**
     * Created lazily by showFullTextSearch through createTextGrepPresenter and dropped when it no
     * longer matches the current book or on release.
     */
    protected TextGrepPresenter textGrepPresenter;

    /**
     * Only stores the references and logs the book id; loading does not start until prepare is
     * called.
     */
    protected BookReadModel(BookReadFragment fragment, IBook book, ReadBookView readBookView) {
        this.fragment = fragment;
        this.book = book;
        this.readerView = readBookView;
        Logging.d("HMBookReadModel", "当前书籍id：" + book.getBookId());
    }

    @SuppressLint("CheckResult")
    public void prepare() {
        // Books of type 3 wait for a PrepareCallback before loading; every other type goes
        // straight to prepareImpl.
        if (book.getType() == 3) {
            // State 2 is set at once, so showFullTextSearch ignores the request, as it needs state
            // 3, until loading succeeds.
            bookState = 2;
            Logging.d("HMBookReadModel", "prepare: set mBookState: BOOK_STATE_LOADING");
            // The base setPrepareCallback does nothing with the callback, so for type 3 the load
            // only proceeds if a subclass overrides it and invokes it.
            setPrepareCallback(new PrepareCallback() {
                @Override
                public void onPrepared(boolean isReady) {
                    if (isReady) {
                        prepareImpl();
                    } else {
                        bookState = 4;
                        readerView.onBookStateChanged();
                    }
                }
            });
            // Data that is already available is shown at once, without waiting for the callback.
            if (isDataReady()) {
                getReaderView().showChapter();
            }
        } else {

            prepareImpl();
        }
    }

    /**
     * Marks the book as preparing, shows any data already at hand, then starts the background
     * load; the view may thus show a chapter while the state is still 1.
     */
    private void prepareImpl() {
        bookState = 1;
        Logging.d("HMBookReadModel", "prepareImpl: set mBookState: BOOK_STATE_PREPARE");
        if (isDataReady()) {
            getReaderView().showChapter();
        }
        // The observable is built on the calling thread but subscribed on the IO scheduler; both
        // consumers run on the main thread, so bookState and readerView are only touched there by
        // this load.
        disposable = createLoadObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer() {
                    @Override
                    public void accept(final Object o) throws Exception {
                        handleResult((Boolean) o);
                    }

                    public void handleResult(Boolean result) throws Exception {
                        // Example: the load emits true, giving state 3, the view refresh and
                        // onPrepared(true); emitting false gives state 4 and onPrepared(false).
                        if (result) {
                            bookState = 3;
                            Logging.d("HMBookReadModel", "prepareImpl: set mBookState: BOOK_STATE_READY");
                        } else {
                            bookState = 4;
                            Logging.d("HMBookReadModel", "prepareImpl: set mBookState: BOOK_STATE_ERROR");
                        }
                        // The view is told before the hook runs, so a subclass's onPrepared
                        // already sees the new state on screen.
                        readerView.onBookStateChanged();
                        onPrepared(result);
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    // Any error in the load is treated like a false result: state 4, a view
                    // refresh, then onPrepared(false).
                    public void handleError(Throwable throwable) throws Exception {
                        Logging.d("HMBookReadModel", "prepareImpl: set mBookState: BOOK_STATE_ERROR");
                        bookState = 4;
                        readerView.onBookStateChanged();
                        onPrepared(false);
                    }
                });
    }

    /**
     * Hook for type-3 books; overriding it decides when, and with what readiness, the callback
     * fires.
     */
    protected void setPrepareCallback(PrepareCallback callback) {

    }

    /**
     * Must emit a Boolean load result; the first emission decides ready or error, and any later
     * emission runs the same handler again.
     */
    protected abstract io.reactivex.Observable<Boolean> createLoadObservable();

    protected void onPrepared(boolean isLoadSucceed) {

    }

    /**
     * Returning null disables full-text search, since showFullTextSearch then returns without a
     * dialog.
     */
    protected TextGrepPresenter createTextGrepPresenter() {
        return null;
    }

    public void onUserVisibleChanged(boolean isUserVisible) {
    }

    public void onVisibilityChanged(boolean visible) {

    }

    public void onResume() {

    }

    /**
     * Resets the model for another book in place: the old load is cancelled first, so its result
     * cannot set the state of the new book.
     */
    public void changeBook(IBook book) {
        RxUtils.dispose(disposable);
        disposable = null;
        this.bookState = 0;
        this.displayState = 0;
        Logging.d("HMBookReadModel", "changeBook: set mBookState: BOOK_STATE_NONE");
        this.book = book;
        // A presenter still bound to the same book is kept and reused; only one for a different
        // book is detached and released.
        if (textGrepPresenter != null && !isPresenterValid(textGrepPresenter)) {
            textGrepPresenter.detachView();
            textGrepPresenter.release();
            textGrepPresenter = null;
        }
        // Loading restarts through prepare, so the type check is applied again to the new book.
        prepare();
    }

    /**
     * State 5 is terminal here: nothing in this class moves it on except a later changeBook or
     * prepare.
     */
    public void release() {
        RxUtils.dispose(disposable);
        disposable = null;
        bookState = 5;
        if (textGrepPresenter != null) {
            textGrepPresenter.detachView();
            textGrepPresenter.release();
            textGrepPresenter = null;
        }
    }

    /**
     * Hook to rewrite the recommendation URL; the base returns it unchanged.
     */
    protected String resolveH5Url(String url, BookRecommendation recommendation) {
        return url;
    }

    /**
     * Returns false and starts nothing when the recommendation has a blank h5Url; otherwise it
     * opens the recommendation page and returns true.
     */
    public boolean openRecommendation(BookReadFragment fragment, BookRecommendation recommendation) {
        // The recommendation is tagged with the current book id before it is passed on to the
        // activity.
        recommendation.bookId = book.getBookId();
        boolean handled = false;
        String h5Url = recommendation.h5Url;
        if (!StringUtils.isBlank(h5Url)) {
            handled = true;
            h5Url = resolveH5Url(h5Url, recommendation);
            // Any URL starting with "http", https included, is opened as is; any other value is
            // resolved into a local page path through ConfigManager.
            if (h5Url.startsWith("http")) {
                BookRecommendationActivity.start(fragment.getContext(), h5Url, recommendation, fragment.getLogBundle());
            } else {
                String localH5Path = ConfigManager.getLocalH5Url(h5Url);
                BookRecommendationActivity.start(fragment.getContext(), localH5Path, recommendation, fragment.getLogBundle());
            }
        }
        return handled;
    }

    public Pair<Boolean, Boolean> getStateFlags() {
        return new Pair<Boolean, Boolean>(true, true);
    }

    @Override
    public boolean canPlay() {
        // With no book the model reports that playing is possible; otherwise the book decides.
        return book == null || book.canPlay();
    }

    public abstract void setTextSize(float size);

    public boolean isScrolling() {
        return false;
    }

    public int getBookState() {
        return bookState;
    }

    public IBook getBook() {
        return book;
    }

    public void setViewCallback(BookChapterModel.ChapterCallback viewCallback) {
        this.viewCallback = viewCallback;
    }

    public void setPageLoader(ReadModelListener pageLoader) {
        this.pageLoader = pageLoader;
    }

    public void setListener(BackEventHandler listener) {
    }

    /**
     * Downloads the book for reading without the network, from the menu of the given page.
     */
    public abstract void downloadBook(BackEventHandler listener);

    public abstract void onSaveState();

    public abstract void onRestoreState();

    public abstract int getPageCount();

    public abstract int getCurrentChapter();

    public abstract void setFont(String fontPath, Font font);

    public void onIntentReceived(Intent intent, Book book, int from) {
    }

    public abstract boolean isPageVisible(int position, int y);

    public void setTextSize(float dimension, LinearLayout viewToRemoveFromIfException, TextView receiverView, TextView baseView) {
    }

    public abstract void onViewDetached(View view);

    public abstract void onViewAttached(View view);

    public abstract void onChapterReady();

    public abstract com.alnedex.hmreader.app.biz.converter.bookview.renderer.BookPageRenderer getRenderer();

    public abstract void onNewIntent(Intent intent);

    public abstract void onStart();

    public abstract void onStop();

    public abstract int getCurrentOffset();

    /**
     * Does nothing without an attached activity; the entry dialog's search action leads into
     * showFullTextSearch.
     */
    public final void showSearchDialog(Fragment fragment) {
        if (fragment != null && fragment.getActivity() != null) {
            SearchEntryDialog.newInstance(book, this).setOnSearchListener(new SearchEntryDialog.OnSearchListener() {
                @Override
                public void onSearch() {
                    showFullTextSearch();
                }
            }).show(fragment.getActivity().getSupportFragmentManager(), "");
        }
    }

    /**
     * The base model never reports itself available: it emits a single false.
     */
    public io.reactivex.Observable<Boolean> observeAvailable() {
        return io.reactivex.Observable.just(false);
    }

    public void onActivityAttached(HMBaseActivity activity) {

    }

    public ReadBookView getReaderView() {
        return this.readerView;
    }

    /**
     * Queries the bookmark store on the calling thread, then posts the cache write and
     * onBookmarksLoaded to the UI thread.
     */
    protected void loadBookmarks(final int chapterIndex) {
        try {
            Logging.d("BookMarkMM", "loadBookmarks: " + chapterIndex);
            final List<Bookmark> bookmarks = BookmarkManager.getInstance(book).queryBookmarks(book.getBookId(), chapterIndex);
            // A null result leaves any cached list for that chapter untouched, while an empty list
            // replaces it.
            if (bookmarks != null) {
                Dispatch.getInstance().postByUIThread(new Runnable() {
                    @Override
                    public void run() {
                        bookmarksMap.put(chapterIndex, bookmarks);
                        onBookmarksLoaded(chapterIndex);
                    }
                });
            } else {
                Logging.d("BookMarkMM", "loadBookmarks: no bookmarks");
            }
        } catch (Throwable e) {
            // Failures are only logged and handed to ExceptionHandler, so the cache keeps its
            // previous content.
            Logging.d("BookMarkMM", "loadBookmarks failed");
            ExceptionHandler.handle(e);
        }
    }

    protected void onBookmarksLoaded(int chapterIndex) {

    }

    /**
     * Ranges are half-open: with start 100 and end 200, a bookmark at offset 100 matches and one
     * at 200 does not.
     */
    public boolean hasBookmarkInRange(int chapterIndex, final int globalStart, final int globalEnd) {
        List<Bookmark> bookmarks = bookmarksMap.get(chapterIndex);
        if (!ListUtils.isEmpty(bookmarks)) {
            for (Bookmark bookmark : bookmarks) {
                final int offset = bookmark.getOffset();
                if (offset >= globalStart && offset < globalEnd) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null bookmarks are ignored; a chapter with no list yet gets a new LinkedList before the
     * bookmark is appended.
     */
    protected void addBookmark(Bookmark bookmark, int chapterIndex) {
        if (bookmark != null) {
            try {
                List<Bookmark> bookmarks = bookmarksMap.get(chapterIndex);
                if (bookmarks == null) {
                    bookmarks = new LinkedList<>();
                    bookmarksMap.put(chapterIndex, bookmarks);
                }
                bookmarks.add(bookmark);
            } catch (Throwable e) {

            }
        }
    }

    // 移除[globalStart, globalEnd)范围内的书签记录
    protected boolean removeBookmarksInRange(int chapterIndex, final int globalStart, final int globalEnd) {
        List<Bookmark> bookmarks = bookmarksMap.get(chapterIndex);
        if (ListUtils.isEmpty(bookmarks)) {
            return false;
        }
        // The matches are collected first and removed afterwards, so the list is not changed while
        // it is being filtered.
        List<Bookmark> bookmarksInRange = ListUtils.filter(bookmarks, new ListUtils.Check() {
            @Override
            public boolean check(Object t, int index) {
                Bookmark bookmark = (Bookmark) t;
                if (bookmark != null) {
                    final int offset = bookmark.getOffset();
                    if (offset >= globalStart && offset < globalEnd) {
                        return true;
                    }
                }
                return false;
            }
        });

        // Returns true only when at least one bookmark lay inside the range and was passed to
        // remove.
        if (ListUtils.isEmpty(bookmarksInRange)) {
            return false;
        } else {
            for (Bookmark bookmark : bookmarksInRange) {
                bookmarks.remove(bookmark);
            }
        }

        return true;
    }

    /**
     * Drops the whole cached list, so hasBookmarkInRange reports false for that chapter until it
     * is loaded again.
     */
    protected void removeBookmarks(int chapterIndex) {
        bookmarksMap.remove(chapterIndex);
    }

    protected void clearAllBookmarks() {
        bookmarksMap.clear();
    }

    public abstract IChapter getCurrentChapterInfo();

    /**
     * Opens the search dialog only when the book is ready (state 3) and the player is not in state
     * 3 or 4.
     */
    public final void showFullTextSearch() {
        final int bookState = getBookState();
        // While preparing the user gets a loading toast; in every other state but 3 the request is
        // only logged.
        if (bookState == 1) {
            Logging.d("HMBookReadModel", "书籍尚未初始化完成，不能进行全文检索");
            HMToast.show(fragment.getContext(), "正在加载正文，请稍后");
            return;
        } else if (bookState != 3) {
            Logging.d("HMBookReadModel", "bookState: " + bookState);
            return;
        }

        if (NumberUtils.isIn(PlayerService.getPlayState(), 3, 4)) {
            Logging.d("HMBookReadModel", "书籍正在播放，不能进行全文检索");
            HMToast.show(fragment.getContext(), "听书状态暂不支持全文搜索");
            return;
        }

        // A presenter left over from another book is discarded here too, in case changeBook was
        // not called.
        if (textGrepPresenter != null && !isPresenterValid(textGrepPresenter)) {
            textGrepPresenter.release();
            textGrepPresenter.detachView();
            textGrepPresenter = null;
        }

        // If the subclass creates no presenter the request ends quietly and displayState stays as
        // it was.
        if (textGrepPresenter == null) {
            textGrepPresenter = createTextGrepPresenter();
            if (textGrepPresenter == null) {
                Logging.d("HMBookReadModel", "onCreateTextGrepPresenter return null");
                return;
            }
        }

        final com.alnedex.hmreader.app.biz.converter.bookview.renderer.BookPageRenderer renderer = getRenderer();
        // The search starts at offset 0 unless the renderer is a TextPageRenderer, whose page
        // start offset is then used.
        int startOffset = 0;
        if (renderer != null && (renderer instanceof com.alnedex.hmreader.app.biz.converter.bookview.renderer.page.TextPageRenderer)) {
            startOffset = ((com.alnedex.hmreader.app.biz.converter.bookview.renderer.page.TextPageRenderer) renderer).getStartOffset();
        }
        // State 1 marks the dialog as open; cancelling it leads to hideSearch, which goes back to
        // 0.
        displayState = 1;
        final int currentChapter = getCurrentChapter();
        TextGrepDialog dialog = new TextGrepDialog(fragment, currentChapter, startOffset, textGrepPresenter);
        dialog.setOnGrepListener(new TextGrepDialog.OnGrepListener() {
            @Override
            public void onCancel() {
                hideSearch();
            }

            @Override
            public void onSelected(IntTriple result) {
                jumpToPosition(result);
            }
        });
        dialog.show();
    }

    /**
     * A presenter is valid only while it reports the same book as the model's current one.
     */
    protected boolean isPresenterValid(TextGrepPresenter presenter) {
        return presenter.isSameBook(book);
    }

    /**
     * Ignored unless the fragment, the presenter and the result are all present; state 2 makes
     * getHighlightRanges return the hits.
     */
    protected void jumpToPosition(IntTriple result) {
        if (fragment != null && textGrepPresenter != null && result != null) {
            displayState = 2;
            getReaderView().refresh();
            fragment.setGrepVisible(true);

            // The result's first value is passed as the chapter and its second as the position to
            // show.
            fragment.updateProgress(result.mFirst, result.mSecond);
            onReadingModeChanged(displayState);
        }
    }

    /**
     * Same as jumpToPosition, but the chapter index and the start of the range are given directly.
     */
    public void jumpToRange(int index, Range range) {
        if (fragment != null && textGrepPresenter != null && range != null) {
            getCurrentChapter();
            getCurrentOffset();
            displayState = 2;
            getReaderView().refresh();
            fragment.setGrepVisible(true);

            if (range != null) {
                fragment.updateProgress(index, range.start);
            }
            onReadingModeChanged(displayState);
        }
    }

    /**
     * Clears the search display even without a presenter; the refresh lets the pages be drawn
     * without highlights.
     */
    public void hideSearch() {
        if (fragment != null) {
            displayState = 0;
            getReaderView().refresh();
            fragment.setGrepVisible(false);
            onReadingModeChanged(displayState);
        }
    }

    /**
     * Searches forward from the last character of the visible page, so hits on the current page
     * are skipped.
     */
    public void selectLastPage() {
        if (textGrepPresenter != null) {
            final com.alnedex.hmreader.app.biz.converter.bookview.renderer.BookPageRenderer renderer = getRenderer();
            if (renderer != null && renderer instanceof com.alnedex.hmreader.app.biz.converter.bookview.renderer.page.TextPageRenderer) {
                // Example: a page ending at offset 500 gives 499; in an EPUB chapter model with
                // chapter offset 10000 the search starts at 10499.
                int startOffset = ((com.alnedex.hmreader.app.biz.converter.bookview.renderer.page.TextPageRenderer) renderer).getEndOffset() - 1;
                int chapterIndex = getCurrentChapter();
                // EPUB chapter models work in book-wide offsets, so the page offset is shifted by
                // where the chapter starts.
                if (BookReadModel.this instanceof com.alnedex.hmreader.app.biz.converter.bookview.epub.EPubBookChapterModel) {
                    final com.alnedex.hmreader.app.biz.converter.bookview.epub.EPubBookChapterModel model = (com.alnedex.hmreader.app.biz.converter.bookview.epub.EPubBookChapterModel) BookReadModel.this;
                    final int offsetInEpub = model.getChapterOffset(chapterIndex);
                    startOffset += offsetInEpub;
                }
                textGrepPresenter.findNext(chapterIndex, startOffset);
            }
        }
    }

    /**
     * Mirror of selectLastPage: searches backward from the first character of the page, shifted by
     * the EPUB chapter offset when there is one.
     */
    public void selectFirstPage() {
        if (textGrepPresenter != null) {
            final com.alnedex.hmreader.app.biz.converter.bookview.renderer.BookPageRenderer renderer = getRenderer();
            if (renderer != null && renderer instanceof com.alnedex.hmreader.app.biz.converter.bookview.renderer.page.TextPageRenderer) {
                int startOffset = ((com.alnedex.hmreader.app.biz.converter.bookview.renderer.page.TextPageRenderer) renderer).getStartOffset();
                int chapterIndex = getCurrentChapter();
                if (BookReadModel.this instanceof com.alnedex.hmreader.app.biz.converter.bookview.epub.EPubBookChapterModel) {
                    final com.alnedex.hmreader.app.biz.converter.bookview.epub.EPubBookChapterModel model = (com.alnedex.hmreader.app.biz.converter.bookview.epub.EPubBookChapterModel) BookReadModel.this;
                    final int offsetInEpub = model.getChapterOffset(chapterIndex);
                    startOffset += offsetInEpub;
                }
                textGrepPresenter.findPrevious(getCurrentChapter(), startOffset);
            }
        }
    }

    protected void onReadingModeChanged(int mode) {

    }

    /**
     * Exposes displayState: 0 no search, 1 dialog open, 2 results shown.
     */
    public int getReadingMode() {
        return displayState;
    }

    public void jumpToChapter(int chapterIndex) {
        isPageVisible(chapterIndex, 0);
    }

    /**
     * Returns null unless results are on display; otherwise the presenter's ranges for that
     * chapter are returned.
     */
    public ArrayList<Range> getHighlightRanges(int chapterIndex) {
        if (textGrepPresenter != null && displayState == 2) {
            return textGrepPresenter.getResultRanges(chapterIndex);
        }
        return null;
    }

    // ---- members the models share (declared here for BookChapterModel and WebBookReadModel) ----

    // 正在朗读的句子、其章节标题长度与章节id
    protected Range playingRange;
    protected int playingTitleLength;
    protected String chapterId;

    /**
     * The layout is rebuilt on each call from the reader view's current page size.
     */
    @Override
    public com.alnedex.hmreader.app.biz.converter.bookview.core.ViewConfig.Layout getLayout() {
        return new com.alnedex.hmreader.app.biz.converter.bookview.core.ViewConfig.Layout(readerView.getPageWidth(), readerView.getPageHeight());
    }

    /**
     * The loaded chapter with that index, or null; models that keep one chapter give the current one.
     */
    @Override
    public IChapter getChapter(int chapterIndex) {
        // The index is ignored here, so getChapterName and getChapterNameLength also describe the
        // current chapter whatever index is asked for.
        return getCurrentChapterInfo();
    }

    @Override
    public String getChapterName(int chapterIndex) {
        IChapter chapter = getChapter(chapterIndex);
        // Gives null when there is no chapter or when it has no chapter info.
        return chapter == null || chapter.getChapterInfo() == null ? null : chapter.getChapterInfo().getName();
    }

    @Override
    public int getChapterNameLength(int chapterIndex) {
        return StringUtils.length(getChapterName(chapterIndex));
    }

    @Override
    public Range getPlayingRange(int chapterIndex) {
        return playingRange;
    }

    @Override
    public void onRenderStart(com.iflytek.lab.widget.bookview.PageRenderer renderer) {
    }

    @Override
    public void onRenderEnd(com.iflytek.lab.widget.bookview.PageRenderer renderer) {
        // Each render end while the book is in the error state starts prepare again, which acts as
        // a retry.
        if (getBookState() == 4) {
            prepare();
        }
    }

    @Override
    public void onRenderDone(com.iflytek.lab.widget.bookview.PageRenderer renderer) {
        // Each finished render tells the page loader that an audio page was opened, when a loader
        // is set.
        if (pageLoader != null) {
            pageLoader.onOpenAudioPage();
        }
    }

    @Override
    public void onImageClick(com.iflytek.lab.widget.bookview.PageRenderer renderer, android.graphics.Bitmap bitmap, String url, android.graphics.RectF rect) {
    }

    @Override
    public void onLinkClick(com.iflytek.lab.widget.bookview.PageRenderer renderer, com.iflytek.epub.reader.xhtml.model.HMLink link) {
    }

    @Override
    public void onProtocolClick(com.iflytek.lab.widget.bookview.PageRenderer renderer) {
    }

    /**
     * The font size changed: the pages are cut again.
     */
    public void onPageChanged(int fontSize) {
    }

    public boolean isCoverPage() {
        return false;
    }

    public void setAutoNext(boolean autoNext) {
    }

    public void showCatalog(com.alnedex.hmreader.app.base.PageHost host) {
    }

    public void clearAds(boolean refresh) {
    }

    public void removeAdView() {
    }

    /**
     * How the book was opened: 0 at the saved progress (the cover may show before chapter 1), 2 at
     * an offset given by the caller.
     */
    protected int getOpenMode() {
        return 0;
    }

    /**
     * A chapter starts loading; the text model moves the player once the chapter is there.
     */
    protected void syncPlayerPosition(int chapterIndex) {
        Logging.d("HMBookReadModel", "syncPlayerPosition: " + chapterIndex);
    }

    protected void retryLoadCatalog() {
        prepare();
    }

    /**
     * Forgets the bookmarks and the spoken sentence of the old catalog.
     */
    protected void resetBaseState() {
        // The bookmark cache is emptied along with the spoken sentence state, so no chapter
        // reports bookmarks until they are loaded again.
        clearAllBookmarks();
        playingRange = null;
        playingTitleLength = 0;
        chapterId = null;
    }

    /**
     * Leaves the search results before jumping to another chapter.
     */
    protected void beforeChapterJump() {
        // Only the results state is left; an open dialog (state 1) is kept as it is.
        if (displayState == 2) {
            hideSearch();
        }
    }
}
