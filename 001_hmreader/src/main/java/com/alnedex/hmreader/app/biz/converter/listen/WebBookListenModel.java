/*
 * Backs the listen screen for a book whose chapters come from web pages, sitting between a
 * BookListenFragment and the PlayerService from HMApp.getPlayer(). prepareBook fetches the site
 * rules and either keeps the chapter given to the constructor or downloads the page at the book's
 * progress URL and parses it with those rules. resumePlayback then uses the stored chapter to
 * start a new play queue or to adopt the one the player already holds for the same book and URL.
 * The controls act on that player, and seeks write the character offset into mChapterOffset and
 * the book's progress.
 */
package com.alnedex.hmreader.app.biz.converter.listen;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.iflytek.lab.IflyApplication;
import com.iflytek.lab.bean.Range;
import com.iflytek.lab.util.DateTimeUtil;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.NumberUtils;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.BookProgress;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.IChapter;
import com.alnedex.hmreader.app.bean.WebBook;
import com.alnedex.hmreader.app.bean.WebChapterInfo;
import com.alnedex.hmreader.app.biz.book.catalog.ui.AudioCatalogActivity;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.remote.BookApi;
import com.alnedex.hmreader.app.biz.book.domain.WebChapter;
import com.alnedex.hmreader.app.biz.book.reading.presenter.ChapterPlaybackLoader;
import com.alnedex.hmreader.app.biz.book.reading.service.ChapterHelper;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayQueue;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayerService;
import com.alnedex.hmreader.app.biz.book.reading.service.WebPlayQueue;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookListenFragment;
import com.alnedex.hmreader.app.biz.book.readstat.BookSrcInfoBuilder;
import com.alnedex.hmreader.app.biz.book.search.bean.HMWebPage;
import com.alnedex.hmreader.app.biz.book.search.bean.WebMatcherWrapper;
import com.alnedex.hmreader.app.biz.book.search.website.WebsiteRuleManager;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.common.url.BookUrlHelper;
import com.alnedex.hmreader.app.biz.shelf.ShelfManager;
import com.alnedex.hmreader.app.rx.ApiResult;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebBookListenModel extends BaseListenModel {

    /**
     * webBook and mBook are the same object; the constructor throws ClassCastException unless the
     * book is a WebBook and the chapter, when not null, a WebChapter.
     */
    private WebBook webBook;
    /**
     * A null chapter makes loadChapter download it; handleIntent and resumePlayback can replace it
     * with the player's current chapter.
     */
    private WebChapter chapter;
    private BookListenFragment fragment;
    private ImageView coverView;
    /**
     * Set from the rules result on every loadChapter run and used to parse the downloaded page.
     */
    private WebMatcherWrapper matcher;

    public WebBookListenModel(BookListenFragment fragment, IBook book, IChapter chapter, int offset) {
        super(book, -1, offset);
        this.fragment = fragment;
        this.webBook = (WebBook) book;
        this.chapter = (WebChapter) chapter;
    }

    @Override
    protected boolean isLocalOnly() {
        return false;
    }

    @Override
    protected void setChapterOffset(int newOffset) {
        // Keeps the book progress's last-read offset in step with the model's own offset.
        mChapterOffset = newOffset;
        if (mBook != null) {
            mBook.getProgress().setLastReadChapterOffset(mChapterOffset);
        }
    }

    @Override
    protected Observable<Boolean> prepareBook() {
        fragment.refreshPlayState();
        // A missing chapter comes back as false rather than as an error; only a DTO with data
        // replaces the stored chapter, and results are delivered on the main thread.
        return loadChapter()
                .flatMap(new Function<DTO<WebChapter>, ObservableSource<Boolean>>() {
                    @Override
                    public Observable<Boolean> apply(DTO<WebChapter> dto) throws Exception {
                        Observable<Boolean> result;
                        if (dto.data != null) {
                            chapter = dto.data;
                            result = Observable.just(true);
                        } else {
                            result = Observable.just(false);
                        }
                        return result;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    private Observable<DTO<WebMatcherWrapper>> fetchMatcher() {
        // The rules request subscribes on the io scheduler, so the flatMap steps after it start on
        // that thread too unless a later source switches threads.
        return WebsiteRuleManager.fetchRules().subscribeOn(Schedulers.io());
    }

    private Observable<DTO<WebChapter>> loadChapter() {
        Observable<DTO<WebChapter>> result;
        if (chapter != null) {
            //简化状态转移。本地曾经加载过则不需要再次加载了
            result = fetchMatcher().flatMap(new Function<DTO<WebMatcherWrapper>, ObservableSource<DTO<WebChapter>>>() {
                @Override
                public Observable<DTO<WebChapter>> apply(DTO<WebMatcherWrapper> dto) throws Exception {
                    matcher = dto.data;
                    return Observable.just(DTO.success(chapter));
                }
            });
        } else {
            // Carries the page URL from the step that reads it to the parsing step, which receives
            // only the fetch result.
            final Map<String, String> params = new ConcurrentHashMap<>();
            result = fetchMatcher()
                    .flatMap(new Function<DTO<WebMatcherWrapper>, ObservableSource<DTO<String>>>() {
                        @Override
                        public Observable<DTO<String>> apply(DTO<WebMatcherWrapper> dto) throws Exception {
                            matcher = dto.data;
                            String url = webBook.getProgress().getUrl();
                            // A blank progress URL yields a DTO built with 5 and no data in place
                            // of a success DTO.
                            return StringUtils.isBlank(url) ? Observable.just(new DTO<String>(5))
                                    : Observable.just(DTO.success(url));
                        }
                    })
                    .flatMap(new Function<DTO<String>, ObservableSource<ApiResult<String>>>() {
                        @Override
                        public ObservableSource<ApiResult<String>> apply(DTO<String> dto) throws Exception {
                            String url = dto.data;
                            params.put("url", url);
                            return BookApi.fetchPage(url, null);
                        }
                    })
                    .flatMap(new Function<ApiResult<String>, ObservableSource<DTO<WebChapter>>>() {
                        @Override
                        public Observable<DTO<WebChapter>> apply(ApiResult<String> result) throws Exception {
                            Observable<DTO<WebChapter>> middleResult;
                            if (result.success()) {
                                String url = params.get("url");
                                // The page body is parsed with the rules and the URL and
                                // getWebChapter supplies the DTO; a failed fetch passes its
                                // errorType on with no data, which prepareBook turns into false.
                                HMWebPage webPage = HMWebPage.parse(matcher, url, result.data);
                                middleResult = webPage.getWebChapter();
                            } else {
                                middleResult = Observable.just(new DTO<WebChapter>(result.errorType));
                            }
                            return middleResult;
                        }
                    });
        }
        return result;
    }

    //返回与书籍当前进度匹配的网络播放队列；netAvail为true时仅在播放器状态为3或4时检查
    private static WebPlayQueue checkState(IBook book, boolean netAvail) {
        // Yields null for no player, a queue that is not a WebPlayQueue, a queue without a book,
        // or a different book id or URL; with netAvail true a matching queue is also rejected
        // unless the player state is 3 or 4, so state 5 gives null.
        WebPlayQueue node = null;
        PlayerService player = HMApp.getPlayer();
        if (player != null) {
            int state = player.getState();
            PlayQueue queue = player.getPlayQueue();
            if (!netAvail || NumberUtils.isIn(state, 3, 4)) {
                if (queue != null && queue instanceof WebPlayQueue) {
                    node = ((WebPlayQueue) queue);
                    IBook queueBook = node.getBook();
                    if (queueBook == null) {
                        node = null;
                    } else if (!TextUtils.equals(queueBook.getBookId(), book.getBookId())) {
                        node = null;
                    } else if (!TextUtils.equals(node.getUrl(), book.getProgress().getUrl())) {
                        node = null;
                    }
                }
            }
        }
        return node;
    }

    @Override
    protected void resumePlayback(boolean netAvail) {
        PlayerService player = HMApp.getPlayer();
        if (player != null) {
            // Playback is reloaded only when it may start (netAvail: the page's auto-play) and the
            // player is not already playing or paused on this chapter.
            boolean isNewer = checkState(webBook, true) == null && netAvail;
            // This queue is used only for fresh playback or when the player holds no matching
            // queue; when the player's own queue is adopted it is dropped.
            PlayQueue queue = ChapterHelper.createPlayQueue(webBook, null, chapter);
            if (isNewer) {
                ChapterPlaybackLoader loader = new ChapterPlaybackLoader(fragment.getActivity(), fragment);
                Logging.d("WebBookListenModel", "onPrepareSuccess: 听书：offset: " + mChapterOffset);
                // Starts from mChapterOffset, the offset given to the constructor or changed since
                // by seeks and progress events.
                loader.load(mBook, queue, mChapterOffset);
                fragment.loadLrcForText(chapterText(), -1);
            } else {
                // If the player already holds this book and URL, in any state, reuse its chapter
                // instead of restarting. Otherwise a freshly reset queue waits for the play button.
                WebPlayQueue node = checkState(webBook, false);
                if (node != null) {
                    chapter = node.getChapter();
                    fragment.loadLrcForText(chapterText(), -1);
                } else {
                    ((WebPlayQueue) queue).reset();
                    player.setPlayQueue(queue);
                }
                attachReadingView(fragment);
                fragment.refreshPlayState();
            }
        }
    }

    @Override
    protected void onPlayError(Throwable e) {
        fragment.showToast("播放失败");
        fragment.showPlayIconIdle();
    }

    @Override
    public void togglePlayPause() {
        int state = getLoadState();
        // Load states 1 and 2 ignore the press and 4 starts playback; otherwise the player state
        // decides: 5 resumes and 4 pauses, reported with 0 and 1, and any other state starts
        // playback.
        if (state == 1 || state == 2) {
            //状态1、2时不做任何动作
        } else if (state == 4) {
            startPlayback();
        } else {
            PlayerService player = HMApp.getPlayer();
            if (player != null) {
                int curState = player.getState();
                if (curState == 5) {
                    BookSrcInfoBuilder.reportPlayAction(fragment.getPagePath(), mBook, 0);
                    player.resume();
                } else if (curState == 4) {
                    BookSrcInfoBuilder.reportPlayAction(fragment.getPagePath(), mBook, 1);
                    player.pause();
                } else {
                    startPlayback();
                }
            }
        }
    }

    //seek到当前播放章节的指定偏移
    @Override
    public void syncOffset(int progress) {
        PlayerService player = HMApp.getPlayer();
        if (player != null) {
            PlayQueue queue = player.getPlayQueue();
            // Seeks only when the player holds a non-empty web queue; a negative result from
            // seekToPercent leaves the offset untouched.
            if (queue != null && queue instanceof WebPlayQueue) {
                if (((WebPlayQueue) queue).size() > 0) {
                    int newOffset = player.seekToPercent(progress);
                    if (newOffset >= 0) {
                        mChapterOffset = newOffset;
                        if (mBook != null) {
                            mBook.getProgress().setLastReadChapterOffset(mChapterOffset);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void pausePlayback() {
        PlayerService player = HMApp.getPlayer();
        if (player != null) {
            player.playNextChapter();
        }
    }

    @Override
    public void adjustSeekTime(boolean isAdd, long time, long duration) {
        // Moves 15 seconds, clamps to 0 and duration, then converts to a whole percent: 50000 ms
        // of 200000 forward becomes 65000 ms, 32.5, truncated to 32. A zero duration only reports
        // the action.
        if (isAdd) {
            BookSrcInfoBuilder.reportForward();
            if (duration != 0) {
                Logging.e("jdoe", ">>>调整前时间：" + time / 1000 + "，总时长：" + duration / 1000);
                time += 15000L;
                if (time > duration) {
                    time = duration;
                }
                int adjustTo = (int) (time * 100.0f / duration);
                Logging.e("jdoe", "<<<调整后时间：" + time / 1000 + "，总时长：" + duration / 1000 + "，进度：" + adjustTo);
                updateProgress(adjustTo);
            }
        } else {
            BookSrcInfoBuilder.reportBackward();
            if (duration != 0) {
                Logging.e("jdoe", "<<<调整前时间：" + time / 1000 + "，总时长：" + duration / 1000);
                if (time >= 15000L) {
                    time -= 15000L;
                } else {
                    time = 0;
                }
                int adjustTo = (int) (time * 100.0f / duration);
                Logging.e("jdoe", "<<<调整后时间：" + time / 1000 + "，总时长：" + duration / 1000 + "，进度：" + adjustTo);
                updateProgress(adjustTo);
            }
        }
    }

    private void updateProgress(float progress) {
        PlayerService player = HMApp.getPlayer();
        if (player != null) {
            if (chapter != null) {
                String content = chapter.getContent();
                if (StringUtils.isBlank(content)) {
                    mChapterOffset = 0;
                } else {
                    // The offset is the same share of the chapter's characters: 32 percent of 1000
                    // characters gives 320; a blank chapter gives 0.
                    mChapterOffset = (int) (content.length() * progress / 100f);
                }
                // A new BookProgress replaces the book's progress, keeping the previous URL, and
                // the shelf update is subscribed to without waiting on it.
                BookProgress bookProgress = new BookProgress(mBook.getBookId(), -1, mChapterOffset, Book.BOOK_READ_TYPE_TTS, DateTimeUtil.getServerTime());
                bookProgress.setUrl(webBook.getProgress().getUrl());
                mBook.setProgress(bookProgress);
                ShelfManager.getInstance().updateBook(mBook).subscribe();
            }
            // The player's own offset from the seek, when not negative, overrides the estimate
            // computed above.
            int newOffset = player.seekToPercent(progress);
            if (newOffset >= 0) {
                mChapterOffset = newOffset;
                if (mBook != null) {
                    mBook.getProgress().setLastReadChapterOffset(mChapterOffset);
                }
            }
        }
    }

    @Override
    public void openCatalog() {
        // The catalog opens only in load state 5 and when the book has a catalog URL; earlier
        // states just log.
        if (getLoadState() != 5) {
            Logging.d("WebBookListenModel", "书籍尚未准备好");
        } else if (StringUtils.isBlank(webBook.getCatalogUrl())) {
            fragment.showToast(R.string.not_found_catalog);
        } else {
            HMBaseActivity activity = (HMBaseActivity) fragment.getActivity();
            AudioCatalogActivity.start(activity, mBook, activity.getLogBundle());
            BookSrcInfoBuilder.reportCatalogOpen();
        }
    }

    @Override
    public void onPlayProgress(Intent intent) {
        if (intent != null && getLoadState() == 5) {
            // A missing or negative sentence offset keeps the current offset; the start and end
            // extras, defaulting to 0, mark the characters to highlight.
            int offset0 = intent.getIntExtra("sentence.offset", -1);
            if (offset0 >= 0) {
                mChapterOffset = offset0;
            }
            int start = intent.getIntExtra("sentence.start", 0);
            int end = intent.getIntExtra("sentence.end", 0);
            Range charRange = new Range(start, end);
            fragment.updateLrcHighlight(-1, charRange);
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        PlayerService player = HMApp.getPlayer();
        if (player != null) {
            PlayQueue queue = player.getPlayQueue();
            if (queue != null && queue instanceof WebPlayQueue) {
                // Follows the chapter the player is on, which may differ from the one this model
                // loaded; the offset extra and the lyric reload apply only when that chapter has
                // info.
                chapter = ((WebPlayQueue) queue).getChapter();
                WebChapterInfo chapterInfo = chapter.getChapterInfo();
                if (chapterInfo != null) {
                    int offset0 = intent.getIntExtra("key.text.chapter.offset", -1);
                    if (offset0 >= 0) {
                        mChapterOffset = offset0;
                    }
                    fragment.setChapterNumber(chapterInfo.getName());
                    fragment.loadLrcForText(chapterText(), -1);
                }
            }
        }
    }

    @Override
    public View getCoverView() {
        if (coverView != null) {
            // The cover view is reused across calls, so it is first removed from its old parent,
            // as Android lets a view have only one parent.
            ViewParent parent = coverView.getParent();
            if (parent != null) {
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(coverView);
                }
            }
        } else {
            coverView = new ImageView(fragment.getActivity());
        }
        String path = BookUrlHelper.getCoverUrl(IflyApplication.getApp().getResources().getDimensionPixelSize(
                R.dimen.book_listen_cover_width), IflyApplication.getApp().getResources().getDimensionPixelSize(
                R.dimen.book_listen_cover_height), mBook);
        // With a blank cover URL no load starts and the view keeps whatever it showed before.
        if (StringUtils.isNotBlank(path)) {
            Glide.with(fragment.getContext()).load(path).into(coverView);
        }
        return coverView;
    }

    public WebChapter getChapter() {
        return chapter;
    }

    private String chapterText() {
        // Chapter name, a newline, then the content; this is the text handed to loadLrcForText.
        return chapter == null ? null : chapter.getChapterInfo().getName() + "\n" + chapter.getContent();
    }
}
