/*
 * Runs the book-listening screen by building one listen model for the book's type (EPub for types
 * 3 and 4, web for type 5, plain text otherwise) and keeping the controls in step with the shared
 * PlayerService. The controls are the play/pause button, seek bar, elapsed and total time, anchor
 * info, timer and speed labels. A two-page ViewPager holds a cover page and a subtitle page.
 * Subtitle lines are parsed on CommonExecutor, cached per book and chapter, then highlighted and
 * auto-scrolled as progress arrives. Player news comes in through local broadcasts, an EventBus
 * share event and public methods the host calls. onViewCreated binds views before initListenModel,
 * and onDestroy releases the model and removes posted tasks.
 */
package com.alnedex.hmreader.app.biz.book.reading.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.iflytek.lab.bean.Range;
import com.iflytek.lab.eventbus.EventBusManager;
import com.iflytek.lab.handler.Dispatch;
import com.iflytek.lab.skin.SkinManager;
import com.iflytek.lab.util.CommonExecutor;
import com.iflytek.lab.util.DateTimeUtil;
import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.NumberUtils;
import com.iflytek.lab.util.PreferenceUtils;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.util.TalkBackUtil;
import com.iflytek.lab.util.ViewUtils;
import com.iflytek.lab.widget.NoDoubleClickListener;
import com.iflytek.lab.widget.OnScrollStateListener;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.base.HMThemeBaseActivity;
import com.alnedex.hmreader.app.base.callback.DismissCallback;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.IBookProgress;
import com.alnedex.hmreader.app.bean.ICatalog;
import com.alnedex.hmreader.app.bean.ICatalogItem;
import com.alnedex.hmreader.app.bean.IChapter;
import com.alnedex.hmreader.app.bean.WebBook;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.book.BookConfig;
import com.alnedex.hmreader.app.biz.book.anchor.bean.VirtualResult;
import com.alnedex.hmreader.app.biz.book.anchor.download.AnchorDownloadManager;
import com.alnedex.hmreader.app.biz.book.anchor.presenter.AnchorPresenter;
import com.alnedex.hmreader.app.biz.book.anchor.presenter.AnchorSelectListener;
import com.alnedex.hmreader.app.biz.book.anchor.ui.AnchorChooserDialog;
import com.alnedex.hmreader.app.biz.book.anchor.ui.AnchorDetailActivity;
import com.alnedex.hmreader.app.biz.book.anchor.ui.AnchorDialog;
import com.alnedex.hmreader.app.biz.book.anchor.util.AnchorConverter;
import com.alnedex.hmreader.app.biz.book.anchor.util.AnchorHelper;
import com.alnedex.hmreader.app.biz.book.backaudio.data.impl.BackAudioManager;
import com.alnedex.hmreader.app.biz.book.backaudio.ui.BackAudioDialog;
import com.alnedex.hmreader.app.biz.book.bean.BookInfo;
import com.alnedex.hmreader.app.biz.book.catalog.model.helper.ChapterTitleHelper;
import com.alnedex.hmreader.app.biz.book.catalog.ui.CatalogPageFactory;
import com.alnedex.hmreader.app.biz.book.catalog2.view.CatalogFactory;
import com.alnedex.hmreader.app.biz.book.catalog.ui.CatalogFragment;
import com.alnedex.hmreader.app.biz.book.catalog2.view.listener.CatalogSelectListener;
import com.alnedex.hmreader.app.biz.book.domain.VirtualAnchor;
import com.alnedex.hmreader.app.biz.book.domain.WebChapter;
import com.alnedex.hmreader.app.biz.book.reading.ReadGuideHelper;
import com.alnedex.hmreader.app.biz.book.reading.bean.HMTextStreamLineWrapper;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayQueue;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayerService;
import com.alnedex.hmreader.app.biz.book.reading.ui.helper.FromTypes;
import com.alnedex.hmreader.app.biz.book.reading.ui.helper.LrcParser;
import com.alnedex.hmreader.app.biz.book.readstat.BookSrcInfoBuilder;
import com.alnedex.hmreader.app.biz.book.readstat.ListenPageArgs;
import com.alnedex.hmreader.app.biz.book.tips.CopyrightTipsHelper;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.common.ui.CellularPlayDialog;
import com.alnedex.hmreader.app.biz.common.url.BookUrlHelper;
import com.alnedex.hmreader.app.biz.config.ConfigPrefs;
import com.alnedex.hmreader.app.biz.converter.listen.BaseListenModel;
import com.alnedex.hmreader.app.biz.converter.listen.EPubBookListenModel;
import com.alnedex.hmreader.app.biz.converter.listen.TextBookListenModel;
import com.alnedex.hmreader.app.biz.converter.listen.WebBookListenModel;
import com.alnedex.hmreader.app.biz.keepvoice.domain.HMUserVoice;
import com.alnedex.hmreader.app.biz.shelf.ShelfManager;
import com.alnedex.hmreader.app.biz.shelf.ShelfPreferences;
import com.alnedex.hmreader.app.biz.share.ShareEvent;
import com.alnedex.hmreader.app.biz.user.userinfo.report.book.UnpublishedBookReporter;
import com.alnedex.hmreader.app.biz.user.vip.VipPriceCalculator;
import com.alnedex.hmreader.app.player.PlayerPrefs;
import com.alnedex.hmreader.common.download2.DownloadListener;
import com.alnedex.hmreader.common.storage.AudioStorage;
import com.alnedex.hmreader.common.session.ReadSessionManager;
import com.alnedex.hmreader.common.util.DisplayUtils;
import com.alnedex.hmreader.common.util.ExceptionHandler;
import com.alnedex.hmreader.common.util.PageStatistics;
import com.alnedex.hmreader.common.widget.RoundProgressBar;
import com.alnedex.hmreader.constants.SpeedLimits;
import com.alnedex.hmreader.text.TextLine;

import org.greenrobot.eventbus.Subscribe;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.functions.Consumer;

/**
 * 播放界面
 */
public class BookListenFragment extends BaseReadingFragment {

    public String fromPage;

    private RoundProgressBar roundProgressBar;

    private RotateAnimation loadingAnimation;
    private CountDownTimer loadingTimer;
    private VirtualAnchor currentAnchor;
    private ImageView anchorAvatar;
    private TextView audioNameView;

    private TextView timerView;
    private ImageView timerButton;
    private TextView speedView;

    private DrawerLayout drawerLayout;
    private ViewGroup coverLayout;
    private FrameLayout catalogContainer;
    private CatalogFragment catalogFragment;

    private SeekBar progressSeekBar;
    private TextView chapterNumView;
    /**
     * Stays null until onViewCreated assigns it, so setBookAndChapter and jumpToChapter treat a
     * non-null value as "views exist" before rebuilding the listen model.
     */
    public Context hostActivity;
    private TextView timeStartView;
    private TextView timeEndView;
    private TextView chapterNumberView; //cover中的数据
    private TextView bookNameView;
    private TextView noLrcView;
    private ListView lrcListView;
    private TextView effectSelectorView;

    private View verifiedTag;

    /**
     * True between onStartTrackingTouch and the commit of a seek, so updateProgress leaves the
     * thumb where the user's finger holds it.
     */
    private boolean seeking = false;
    /**
     * Set while an AnchorChooserDialog is open; openAnchorChooser refuses to build a second
     * chooser until the dismiss listener clears it.
     */
    private boolean anchorSwitching = false;
    private boolean firstEntry = true;
    private boolean pauseFlag = false;
    /**
     * While false, updateLrcHighlight still moves the highlight but does not scroll the list;
     * touch or fling clears it and PendingScrollTask sets it again.
     */
    private boolean scrollAutoSync = true;
    /**
     * Records that the current scroll started with a finger, which turns the idle re-sync delay
     * from 0 into 3 seconds and makes the task replay the last progress intent.
     */
    private boolean scrolledByUser = false;
    /**
     * A single reusable task, removed before each re-post so only one pending re-sync exists;
     * onDestroy nulls this field, which the task's run checks.
     */
    private PendingScrollTask pendingScrollTask = new PendingScrollTask();
    private boolean firstListenGuide = true;

    private LinearLayout firstListenGuideLayout;
    public boolean chapterLoaded = false;

    /**
     * Backs the LrcAdapter; it is cleared and refilled only in the UI-thread completion callbacks,
     * never from the worker thread that parses lines.
     */
    private List<HMTextStreamLineWrapper> lrcLines = new ArrayList<>();

    private ViewPager coverPager;
    private List<View> pagerViews = new ArrayList<>();
    private ImageView[] pageIndicators;
    private LinearLayout shareGuideLayout;

    private Animation guideAnimFirst;
    private Animation guideAnimSecond;
    private Animation guideAnimThird;
    private Animation guideAnimFourth;
    private Animation guideAnimFifth;

    private Runnable animTask;
    private Runnable shareTask;
    private ImageView firstListenGuideImage;

    private Animation forwardAnim;
    private Animation backAnim;

    /**
     * Restored from the saved state in onCreateView and saved again in onSaveInstanceState,
     * together with chapterIndex and chapterOffset.
     */
    private IBook book;
    private IChapter currentChapter;
    private int chapterIndex;
    private int chapterOffset;

    /**
     * Play state handed in by setBookAndChapter or read in jumpToChapter; initListenModel
     * auto-plays a state-following source only when this is 3 or 4.
     */
    private int playState;

    private BookInfoListener bookInfoListener;
    private String from;
    private List<IChapter> chapters;
    private ChapterProvider chapterProvider;
    private BaseListenModel listenModel;

    /**
     * Last progress intent passed to handleIntent; PendingScrollTask replays it after a user
     * scroll settles, and createListenModel clears it for web books.
     */
    private Intent pendingIntent;


    /**
     * 听书界面基本操作按钮
     */
    private ImageButton playPauseButton;
    private Drawable pauseDrawable, playDrawable;
    /**
     * Keyed by drawable resource id so getCachedDrawable loads each icon once per fragment
     * instance.
     */
    private SparseArray<Drawable> drawableCache = new SparseArray<>();
    /**
     * Elapsed time in milliseconds, derived in updateTimeProgress from the text offset; the skip
     * buttons hand it to the listen model.
     */
    private long currentPosition; //听书当前页进
    /**
     * Total time in milliseconds from updateDuration; zero until a valid text length and speed
     * arrive, which makes updateTimeProgress do nothing.
     */
    private long playDuration; //听书总时长
    /**
     * Stops scheduleShareGuide from posting more than once; onResume and opening the anchor
     * chooser reset it.
     */
    private boolean shareScheduled;
    private AnchorPresenter anchorPresenter;
    private List<VirtualAnchor> anchors;
    private LrcAdapter lrcAdapter;
    private ImageView backAudioButton;
    private LinearLayout vipExpiredLayout;
    private TextView vipExpiredTipsView;
    /**
     * The offline anchor result whose download is being tracked, kept so onStop can register the
     * download callback again.
     */
    private VirtualResult playingResult;
    /**
     * Last result given to setAnchor, possibly null; the avatar click opens anchor details only
     * when it is set.
     */
    private VirtualResult anchorResult;//当前的主播
    public boolean copyrightExpired = false;
    public boolean autoPlayPending = false;
    /**
     * Read on a worker thread in onCreateView, so it stays false until that task finishes; when
     * true, the seek bar commits each user progress change.
     */
    private boolean talkBackOn = false; //无障碍功能是否开启

    /**
     * Registered in registerReceiver3 and removed in onDestroyView; it routes timer, error and
     * duration broadcasts to the matching update methods.
     */
    private BroadcastReceiver playerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast with no action cannot match any case; the early return also keeps the
            // switch from receiving null, which would throw.
            if (action == null) return;
            switch (action) {
                // Both timer actions refresh the label from the intent, so updateTimerText reads
                // the "playTime" extra from it.
                case "com.iflytek.ggread.action.TIME_PLAYER":
                    updateTimerText(intent);
                    break;
                case "com.iflytek.ggread.action.TIMER_END  ":
                    updateTimerText(intent);
                    break;
                // An error broadcast only produces a toast when the device has no network;
                // otherwise it is dropped here.
                case "action.error":
                    showNetworkError();
                    break;
                case "action.play.audio.time":
                    // Missing extras default to 0, which updateDuration rejects, so a partial
                    // broadcast leaves the total time unchanged.
                    int textLength = intent.getIntExtra("play.text.length", 0);
                    float speed = intent.getFloatExtra("play.audio.speed", 0f);
                    updateDuration(textLength, speed, "BroadcastReceiver");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Maps "bookId#chapterId" to parsed lines; it is filled from executor worker threads, hence a
     * concurrent map, and only non-empty results are stored so empty parses are tried again.
     */
    private Map<String, List<HMTextStreamLineWrapper>> lrcCache = new ConcurrentHashMap<>();

    /**
     * Copies the caller's extras into a new Bundle so adding "from" does not change the caller's
     * bundle; the book goes into a field rather than the arguments, so after recreation it comes
     * back only through onSaveInstanceState.
     */
    public static BookListenFragment newInstance(IBook book, String from, Bundle extras) {
        BookListenFragment listenFragment = new BookListenFragment();
        Bundle bundle = extras == null ? new Bundle() : new Bundle(extras);
        bundle.putString("from", from);
        listenFragment.setArguments(bundle);
        listenFragment.book = book;
        return listenFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup root, @Nullable Bundle savedInstanceState) {
        // Restores what onSaveInstanceState wrote; without it the book field would be null after
        // the system recreates the fragment.
        if (savedInstanceState != null) {
            book = (IBook) savedInstanceState.getSerializable("book");
            chapterIndex = savedInstanceState.getInt("chapterIndex");
            chapterOffset = savedInstanceState.getInt("chapterOffset");
        }
        // The TalkBack query runs off the main thread; the seek bar listener reads talkBackOn
        // later, so the value is only picked up once this task has run.
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                talkBackOn = TalkBackUtil.isTalkBackOn(getContext());
            }
        });
        return inflater.inflate(R.layout.fragment_book_listen, root, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hostActivity = getActivity();
        // Paired with EventBusManager.unregister(this, 6) in onDestroyView; while registered,
        // onReceiveShareEvent receives share results.
        EventBusManager.register(this, 6);

        // initViews must come before bindListeners, because bindLrcScroll2 uses lrcListView, which
        // createLrcPage assigns inside initViews.
        initViews(view);
        bindListeners();
        initAnchorPresenter();

        //注册广播接收器
        registerReceiver3();

        refreshAnchorFromPlayer();

        PlayerService player = HMApp.getPlayer();
        String pagePath = getPagePath();
        // Page info is only filled when the player has none, so info set earlier is kept; a
        // missing player skips this.
        if (player != null && player.getPageInfo() == null) {
            player.setPageInfo(new ListenPageArgs(pagePath, getArguments()));
        }

        // Needs noLrcView from initViews and a ChapterProvider set before this point; without a
        // provider the chapter list is null and no subtitles load here.
        loadLrcForChapters(getPlayingChapters());

        if (book != null) {
            CommonExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    new UnpublishedBookReporter().report(book);
                }
            });
        }

        // Shows the play icon only for player state 4; any other state starts the spinner and its
        // 10-second timeout until updatePlayState replaces it.
        if (PlayerService.getPlayState() == 4) {
            showPlayIcon();
        } else {
            showLoading();
        }

        // Runs after initViews because createListenModel sets the alpha of chapterNumView and
        // attachListenModel adds the cover view into coverLayout.
        initListenModel();

        if (player != null && player.getState() == 4) {
            scheduleShareGuide(player.getPlayingResult());
        }

        SkinManager.getInstance().applySkin(view, true);
    }

    /**
     * Starts from the book's saved progress, defaulting to chapter 1 at offset 0 when there is
     * none; the locals shadow the fields of the same names. Types 3 and 4 get an EPub model, type
     * 5 a web model built from currentChapter instead of an index, and every other type a text
     * model. chapterNumView is dimmed to half alpha only for a web book with a blank catalog URL.
     */
    private BaseListenModel createListenModel() {
        BaseListenModel listenModel;

        int type = book.getType();
        IBookProgress progress = book.getProgress();
        int chapterIndex = 1;
        int chapterOffset = 0;
        if (progress != null) {
            chapterIndex = progress.getLastReadChapterIndex();
            chapterOffset = progress.getLastReadChapterOffset();
        }

        if (type == 3 || type == 4) {
            chapterNumView.setAlpha(1f);
            listenModel = new EPubBookListenModel(this, book, chapterIndex, chapterOffset);
        } else if (type == 5) {
            pendingIntent = null;
            if (StringUtils.isBlank(((WebBook) book).getCatalogUrl())) {
                chapterNumView.setAlpha(0.5f);
            } else {
                chapterNumView.setAlpha(1f);
            }
            listenModel = new WebBookListenModel(this, book, currentChapter, chapterOffset);
        } else {
            chapterNumView.setAlpha(1f);
            listenModel = new TextBookListenModel(this, book, chapterIndex, chapterOffset);
        }
        return listenModel;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (playerReceiver != null)
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(playerReceiver);
        EventBusManager.unregister(this, 6);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onReceiveShareEvent(ShareEvent event) {
        // Records the channel of a completed share against the current page path and book.
        BookSrcInfoBuilder.recordShare(getPagePath(), book, event.channel);
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent inside this process reach
     * playerReceiver; the timer-end action string must match the sender's exactly, including its
     * trailing spaces.
     */
    private void registerReceiver3() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.alnedex.hmread.ACTION_DOWNLOAD_COMPLETE");
        filter.addAction("com.iflytek.ggread.action.TIME_PLAYER");
        filter.addAction("com.iflytek.ggread.action.TIMER_END  ");
        filter.addAction("action.error");
        filter.addAction("action.play.audio.time");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(playerReceiver, filter);
    }

    /**
     * Sets the first total time from the player's queue before any duration broadcast arrives;
     * without a player or queue the end time keeps its layout text.
     */
    private void queryListenInfo() {
        PlayerService player = HMApp.getPlayer();
        if (player != null) {
            PlayQueue playQueue = player.getPlayQueue();
            if (playQueue != null) {
                float speed = player.getPlaySpeed();
                updateDuration(playQueue.getTextLength(), speed, "queryListenInfo");
            }
        }
    }

    /**
     * The catalog is reloaded only when both the old and the new book are non-null and their ids
     * differ; the first assignment leaves catalog creation to initDrawer. If onViewCreated has not
     * run yet, the stored fields are used when it calls initListenModel.
     */
    public void setBookAndChapter(IBook book, IChapter chapter, String from, int playState, boolean autoPlayPending) {
        IBook oldBook = this.book;
        this.book = book;
        if (oldBook != null && book != null && !TextUtils.equals(oldBook.getBookId(), book.getBookId())) { //不是同一本书，重新加载目录
            reloadCatalog();
        }
        this.from = from;
        this.playState = playState;
        this.currentChapter = chapter;
        this.autoPlayPending = autoPlayPending;
        if (hostActivity != null) {
            initListenModel();
        }
    }

    /**
     * Releases the previous model first so two models never drive the same views. Auto-play is
     * true for auto-play sources and for default or plain sources, and true for state-following
     * sources only in states 3 or 4. An unknown source is logged and still auto-plays. For
     * example, a state-following source with playState 2 builds the model with auto-play off.
     */
    private void initListenModel() {
        if (listenModel != null) {
            listenModel.release();
            listenModel = null;
        }
        listenModel = createListenModel();

        boolean shouldAutoPlay = true;
        if (!FromTypes.isAutoPlayFrom(from)) {
            if (FromTypes.isStateFollowingFrom(from)) {
                shouldAutoPlay = NumberUtils.isIn(playState, 3, 4);
            } else if (!FromTypes.isDefaultFrom(from) && !FromTypes.isPlainFrom(from)) {
                Logging.e("BookListenFragment", "不认识的from: " + from);
            }
        }
        listenModel.setAutoPlay(shouldAutoPlay);
        attachListenModel();
    }

    /**
     * Adds the model's cover with MATCH_PARENT size (-1, -1) and rebinds the share button, since
     * the book may have changed its sharable flag. While the "show.clone.voice.guide" preference
     * is still true, it queries the user's voices to choose between the clone-voice guide and the
     * first-listen guide.
     */
    @SuppressLint("CheckResult")
    private void attachListenModel() {
        Logging.d("BookListenFragment", "onListenModelCreated");

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
        if (listenModel != null) {
            View bookCoverView = listenModel.getCoverView();
            if (bookCoverView != null) {
                bookCoverView.setLayoutParams(layoutParams);
                coverLayout.addView(bookCoverView);
            }
        }
        Logging.d("BookListenFragment", "onListenModelCreated 添加书籍封面");

        bindShareLayout(getView());

        final boolean hasConfigCloneVoiceGuide = ShelfPreferences.getInstance().getBoolean("show.clone.voice.guide", true);
        if (hasConfigCloneVoiceGuide) {
            AppModule.getVoiceModule().queryVoices()
                    .subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            onVoicesLoaded((DTO<List<HMUserVoice>>) o);
                        }

                        public void onVoicesLoaded(DTO<List<HMUserVoice>> dto) throws Exception {
                            boolean hasDownloadedVoice = false;
                            // A failed DTO or an empty voice list leaves hasDownloadedVoice false,
                            // so the clone-voice guide is shown; one successful voice turns the
                            // preference off for good.
                            if (dto.success()) {
                                List<HMUserVoice> voices = dto.data;
                                if (ListUtils.isNotEmpty(voices)) {
                                    for (HMUserVoice voice : voices) {
                                        if (voice.isSuccess()) {
                                            hasDownloadedVoice = true;
                                            break;
                                        }
                                    }
                                    if (hasDownloadedVoice) {
                                        ShelfPreferences.getInstance().putBooleanAsync("show.clone.voice.guide", false);
                                    }
                                }
                            }
                            showCloneVoiceGuide(!hasDownloadedVoice && hasConfigCloneVoiceGuide);
                        }
                    }, new Consumer<Throwable>() {
                        // Query errors are swallowed, so neither guide method runs and the
                        // clone-voice image keeps the VISIBLE state that initViews gave it.
                        public void onError(Throwable throwable) throws Exception {

                        }

                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            onError(throwable);
                        }
                    });
        } else {
            cloneVoiceGuideImage.setVisibility(View.GONE);
            showFirstListenGuide();
        }
    }

    /**
     * The voice query answers asynchronously, so a null context means the fragment is no longer
     * attached and nothing is touched. Showing the guide also clears the preference, so it appears
     * once; hiding it passes on to the first-listen guide.
     */
    private void showCloneVoiceGuide(boolean showGuide) {
        if (getContext() == null || cloneVoiceGuideImage == null) {
            return;
        }
        if (showGuide) {
            cloneVoiceGuideImage.setVisibility(View.VISIBLE);
            ShelfPreferences.getInstance().putBooleanAsync("show.clone.voice.guide", false);
            ReadGuideHelper.showGuide(getContext(), cloneVoiceGuideImage, cloneVoiceGuideImage);
        } else {
            cloneVoiceGuideImage.setVisibility(View.GONE);
            showFirstListenGuide();
        }
    }

    @Override
    public void onPageLeave() {
        super.onPageLeave();
        // Leaving the page hides the first-listen guide layout but does not stop its animation
        // chain.
        hideFirstListenGuide();
    }

    /**
     * Only the displayed value is capped, not the stored preference. The cap is
     * SpeedLimits.userVoiceMaxSpeed for user voices, 2.0 for "dis" voices and SpeedLimits.maxSpeed
     * otherwise. For example, a stored 2.5 with a "dis" voice shows "2.0X". "##0.0" keeps one
     * decimal, so 0.75 shows as "0.8X".
     */
    private void refreshSpeedText() {
        float speed = PlayerPrefs.getSpeed();
        float maxSpeed;
        String speedStr = null;
        PlayerService player = HMApp.getPlayer();
        if (player != null && player.getPlayingResult() != null
                && (player.getPlayingResult().identifierInfo.isUserVoice() || player.getPlayingResult().identifierInfo.isDis())) {
            maxSpeed = player.getPlayingResult().identifierInfo.isUserVoice() ? SpeedLimits.userVoiceMaxSpeed : 2.0f;
            if (speed > maxSpeed) {
                speedStr = new DecimalFormat("##0.0").format(maxSpeed);
            } else {
                speedStr = new DecimalFormat("##0.0").format(speed);
            }
        } else {
            maxSpeed = SpeedLimits.maxSpeed;
            if (speed > maxSpeed) {
                speed = maxSpeed;
            }
            speedStr = new DecimalFormat("##0.0").format(speed);
        }
        speedView.setText(speedStr + "X");
        // The content description spells the speed out for screen readers, since "X" alone would
        // read badly.
        speedView.setContentDescription(speedStr + "倍语速");
    }

    private void initViews(View view) {

        coverPager = (ViewPager) view.findViewById(R.id.cover_lrc_view_pager);
        effectSelectorView = (TextView) view.findViewById(R.id.btn_effect_selector);

        View btnBack = view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked();
            }
        });

        backAudioButton = (ImageView) view.findViewById(R.id.image_back_audio);
        refreshBackAudioIcon();

        chapterNumView = (TextView) view.findViewById(R.id.text_chapter_num);

        initDrawer();

        // A web-book model opens its own catalog; every other book opens the drawer, which
        // initDrawer only fills for non-web books.
        View audioCatalogBtn = view.findViewById(R.id.audio_catalog);
        audioCatalogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listenModel instanceof WebBookListenModel) {
                    listenModel.openCatalog();
                } else {
                    if (drawerLayout != null) {
                        drawerLayout.openDrawer(catalogContainer, true);
                    }
                }
            }
        });

        timeStartView = (TextView) view.findViewById(R.id.time_start);
        timeEndView = (TextView) view.findViewById(R.id.time_end);
        bindSeekBar(view);
        bindChangeAnchor(view);
        anchorAvatar = (ImageView) view.findViewById(R.id.btn_host);
        anchorAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens anchor details only after setAnchor has stored a result; the log bundle is
                // passed only when the host is an HMBaseActivity.
                if (anchorResult != null) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        Bundle logBundle = activity instanceof HMBaseActivity ? ((HMBaseActivity) activity).getLogBundle() : null;
                        AnchorDetailActivity.showAnchorDetailForVirtualResult(activity, anchorResult, logBundle);
                    }
                }
            }
        });

        verifiedTag = view.findViewById(R.id.tag_verified);
        audioNameView = (TextView) view.findViewById(R.id.text_audio_name);
        roundProgressBar = (RoundProgressBar) view.findViewById(R.id.round_progress_bar);
        roundProgressBar.setDrawFileSize(false);
        speedView = (TextView) view.findViewById(R.id.tv_speed);
        timerView = (TextView) view.findViewById(R.id.text_timer);
        timerButton = (ImageView) view.findViewById(R.id.btn_timer);

        bindSpeedLayout(view);
        bindTimerLayout(view);
        bindShareLayout(view);
        bindReadBook(view);
        bindNextChapter(view);
        bindPlayPause(view);
        bindSkipButtons(view);

        // The loading views are assigned before updatePlayState below, which can call showLoading
        // and read their visibility.
        loadingView = (ImageView) view.findViewById(R.id.player_loading);
        loadingCenterView = (ImageView) view.findViewById(R.id.player_loading_center);

        firstListenGuideLayout = (LinearLayout) view.findViewById(R.id.layout_first_listen_guide);

        shareGuideLayout = (LinearLayout) view.findViewById(R.id.layout_share_guide);
        shareGuideLayout.setVisibility(View.GONE);

        cloneVoiceGuideImage = (ImageView) view.findViewById(R.id.clone_voice_guide_image);
        // Starts visible; attachListenModel later either keeps it or hides it depending on the
        // voice query.
        cloneVoiceGuideImage.setVisibility(View.VISIBLE);

        LinearLayout dotLayout = (LinearLayout) view.findViewById(R.id.dot_layout);

        bindCopyrightTips(view);

        bindVipExpired(view);
        bindCloseVipTips(view);

        // Page 0 is the cover and page 1 the subtitle list; the indicators, the adapter and the
        // saved last page all rely on this order.
        View coverPage = createCoverPage();
        View lrcPage = createLrcPage();
        pagerViews.clear();
        pagerViews.add(coverPage);
        pagerViews.add(lrcPage);

        bindBackAudio(view);
        initPageIndicators(dotLayout);
        initLrcPager();

        PlayerService player = HMApp.getPlayer();
        if (player != null) {
            // Brings the button and spinner into line with the player's current state before the
            // first progress update arrives.
            updatePlayState(player.getState());
        }

        queryListenInfo();
        updateTimerText(null);
        refreshSpeedText();

        // With no anchor known yet the user gets a toast; otherwise the chosen result is applied
        // to the model first and then stored through setAnchor.
        effectSelectorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentAnchor == null) {
                    showToast("尚未设置主播");
                } else {
                    AnchorDialog anchorDialog = AnchorDialog.newInstance(currentAnchor);
                    anchorDialog.setOnAnchorSelected(new AnchorDialog.OnAnchorSelected() {
                        @Override
                        public void onAnchorSelected(VirtualResult result) {
                            if (listenModel != null) {
                                listenModel.changeAnchor(result);
                            }
                            setAnchor(result);
                        }
                    });
                    anchorDialog.show(getActivity().getSupportFragmentManager(), "");
                }
            }
        });
    }

    //分享指引
    private void showShareGuide() {
        shareGuideLayout.removeAllViews();
        ImageView shareGuideImage = new ImageView(getContext());
        shareGuideImage.setVisibility(View.VISIBLE);
        shareGuideImage.setImageResource(R.drawable.listen_share_guide);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(500, LinearLayout.LayoutParams.WRAP_CONTENT);
        shareGuideImage.setLayoutParams(params);
        int width = getResources().getDisplayMetrics().widthPixels;
        int horizontalMargin = width / 10 - 135;
        params.rightMargin = horizontalMargin;
        shareGuideLayout.addView(shareGuideImage);
        ReadGuideHelper.showGuide(getContext(), shareGuideImage, shareGuideLayout);
    }

    /**
     * Adds one dot per pager page with 4dp side margins; only the first starts selected, matching
     * page 0, and onPageSelected repaints them later.
     */
    private void initPageIndicators(ViewGroup dotLayout) {
        int padding = DisplayUtils.dpToPx(hostActivity, 4f);

        Drawable selectedFocused = getCachedDrawable(R.drawable.ic_viewpager_indicator_red_focused);
        Drawable unselected = getCachedDrawable(R.drawable.ic_viewpager_indicator_gray_unfocused);

        pageIndicators = new ImageView[pagerViews.size()];
        for (int i = 0; i < pageIndicators.length; i++) {
            ImageView image = new ImageView(hostActivity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(padding, 0, padding, 0);
            image.setLayoutParams(params);

            pageIndicators[i] = image;
            if (i == 0) {
                ViewUtils.setBackground(pageIndicators[i], selectedFocused);
            } else {
                ViewUtils.setBackground(pageIndicators[i], unselected);
            }
            dotLayout.addView(pageIndicators[i]);
        }
    }

    /**
     * Opens the dialog on the book's stored background-audio id, falling back to the book's
     * default when the stored id is not valid; the icon is refreshed on dismiss because the dialog
     * may turn the audio on or off.
     */
    private void bindBackAudio(View parent) {
        View backAudioBtn = parent.findViewById(R.id.layout_back_audio);
        backAudioBtn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                long ccId = BackAudioManager.getInstance().getBackAudioId(book.getBookId());
                if (!BackAudioManager.isValidId(ccId)) {
                    ccId = book.getDefaultBackAudioId();
                }
                BackAudioDialog dialog = BackAudioDialog.newInstance(ccId, book);
                dialog.show(getChildFragmentManager(), "");

                dialog.setOnDismissCallback(new DismissCallback() {
                    @Override
                    public void onDismiss() {
                        refreshBackAudioIcon();
                    }
                });
            }
        });
    }

    /**
     * Inflated with coverPager only for layout parameters and not attached; the pager adapter adds
     * it when the page is instantiated.
     */
    private View createLrcPage() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_book_audio_player_lrc, coverPager, false);
        noLrcView = (TextView) view.findViewById(R.id.no_lrc_view);
        noLrcView.setVisibility(View.GONE);
        lrcListView = (ListView) view.findViewById(R.id.list);
        pointReadGuideView = view.findViewById(R.id.point_which_read_which_guide);
        return view;
    }

    private View createCoverPage() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_book_audio_player_cover, coverPager, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the cover only asks to dismiss the guide while the "first_listen" flag
                // is still true; dismissFirstListenGuide itself also needs listen_count above 2.
                if (firstListenGuide && PreferenceUtils.getInstance().getBoolean("first_listen", true)) {
                    dismissFirstListenGuide();
                }
            }
        });
        coverLayout = (ViewGroup) view.findViewById(R.id.layout_cover);
        chapterNumberView = (TextView) view.findViewById(R.id.chapter_number);
        bookNameView = (TextView) view.findViewById(R.id.book_name_text_view);
        bookNameView.setText(book == null ? "" : book.getName());
        downloadImageView = (ImageView) view.findViewById(R.id.download_image);
        loadingTextView = (TextView) view.findViewById(R.id.loading_text);
        loadingTextView.setVisibility(View.GONE);
        downloadImageView.setVisibility(View.GONE);
        return view;
    }

    private void bindCloseVipTips(View view) {
        ImageView closeVipTips = (ImageView) view.findViewById(R.id.close_vip_tips);
        closeVipTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a Book can record the dismissal; for other book types the banner is hidden
                // just for this view.
                if (book instanceof Book) {
                    VipPriceCalculator.dismissExpiredTips((Book) book);
                }
                vipExpiredLayout.setVisibility(View.GONE);
            }
        });
    }

    private void bindVipExpired(View view) {
        vipExpiredLayout = (LinearLayout) view.findViewById(R.id.layout_vip_expired);
        vipExpiredLayout.setVisibility(View.GONE);
        vipExpiredLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVip();
            }
        });
        vipExpiredTipsView = (TextView) view.findViewById(R.id.tv_vip_expired_tips);

        TextView openVipBtn = (TextView) view.findViewById(R.id.btn_vip);
        openVipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVip();
            }
        });
    }

    /**
     * The rotate animations are loaded on the first tap and reused. The model gets the current
     * position and the total duration in milliseconds so it can work out where to seek.
     */
    public void bindSkipButtons(View view) {
        final ImageButton back15SecondsButton = (ImageButton) view.findViewById(R.id.back_15_seconds);
        back15SecondsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backAnim == null)
                    backAnim = AnimationUtils.loadAnimation(hostActivity, R.anim.rotate_ccw_animation);
                back15SecondsButton.startAnimation(backAnim);
                listenModel.adjustSeekTime(false, currentPosition, playDuration);
            }
        });

        final ImageButton forward15SecondsButton = (ImageButton) view.findViewById(R.id.forward_15_seconds);
        forward15SecondsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (forwardAnim == null)
                    forwardAnim = AnimationUtils.loadAnimation(hostActivity, R.anim.rotate_animation);
                forward15SecondsButton.startAnimation(forwardAnim);
                listenModel.adjustSeekTime(true, currentPosition, playDuration);
            }
        });
    }

    private void bindPlayPause(View view) {
        playPauseButton = (ImageButton) view.findViewById(R.id.play_pause_btn);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is not changed here; it follows the state that later reaches
                // updatePlayState or updatePlayPauseButton.
                listenModel.togglePlayPause();
            }
        });
    }

    private void bindNextChapter(View view) {
        ImageButton nextChapter = (ImageButton) view.findViewById(R.id.next_chapter);
        nextChapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listenModel.pausePlayback();
            }
        });
    }

    private void bindTimerLayout(View view) {
        View timerLayout = view.findViewById(R.id.btn_timer_layout);
        timerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimerDialog();
            }
        });
    }


    private void bindReadBook(View view) {
        View readView = view.findViewById(R.id.read_book);
        readView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReadPage();
            }
        });
    }

    /**
     * A null view is possible because attachListenModel passes getView(). A book that cannot be
     * shared is dimmed to half alpha but keeps its click, which shows a toast instead of sharing.
     */
    private void bindShareLayout(View view) {
        if (view == null) {
            return;
        }
        View shareLayout = view.findViewById(R.id.share_layout);
        if (book != null && !book.sharable()) {
            ViewUtils.setAlpha(shareLayout, 0.5f);
        }
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("CheckResult")
            public void onClick(View v) {
                if (book != null && book.sharable()) {
                    shareBook2();
                } else {
                    showToast("当前书籍不支持分享");
                }
            }
        });
    }

    /**
     * Posted to the UI thread. An anchor of type 2 shares with the anchor's id and name; every
     * other case shares the book alone, with a URL built from 0 and 0.
     */
    private void shareBook2() {
        Dispatch.getInstance().postByUIThread(new Runnable() {
            @Override
            public void run() {
                String uid = AppModule.getUserModule().getUserId();
                String shareUrl = BookUrlHelper.buildShareUrl(0, 0, book);
                if (currentAnchor != null && currentAnchor.type == 2) {
                    AppModule.getShareModule().shareUserMyVoiceListenBook(getContext(), uid, book, currentAnchor.id, currentAnchor.name, shareUrl);
                } else {
                    AppModule.getShareModule().shareBook(getContext(), uid, book, shareUrl);
                }
            }
        });
    }

    private void bindSpeedLayout(View view) {
        View speedLayout = view.findViewById(R.id.btn_speed_layout);
        speedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog needs the playing result, so without a player or a result the tap
                // does nothing; any error while showing the dialog goes to ExceptionHandler
                // instead of crashing.
                PlayerService player = HMApp.getPlayer();
                if (player == null) return;
                VirtualResult result = player.getPlayingResult();
                if (result == null) return;
                try {
                    SpeedDialog speedDialog = SpeedDialog.newInstance(result);
                    speedDialog.show(getActivity().getSupportFragmentManager(), "");
                    speedDialog.setOnDismissCallback(new DismissCallback() {
                        @Override
                        public void onDismiss() {
                            refreshSpeedText();
                        }
                    });
                } catch (Throwable t) {
                    ExceptionHandler.handle(t);
                }
            }
        });
    }

    private void bindChangeAnchor(View view) {
        View changeAnchorBtn = view.findViewById(R.id.change_anchor);
        changeAnchorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAnchorChooser();
            }
        });
    }

    private void bindSeekBar(View view) {
        progressSeekBar = (SeekBar) view.findViewById(R.id.seekBar);
        progressSeekBar.setContentDescription("听书播放");
        // Seeks are committed when tracking stops, with the progress value passed to the model's
        // syncOffset.
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // With TalkBack on, user changes are committed one by one and seeking is cleared,
                // so adjustments made without touch tracking still seek.
                if (talkBackOn && fromUser) {
                    listenModel.syncOffset(seekBar.getProgress());
                    seeking = false;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listenModel.syncOffset(seekBar.getProgress());
                seeking = false;
            }
        });
    }

    /**
     * Assumes the context is an HMBaseActivity and passes "9" as-is; only a pay result of 3 hides
     * the VIP-expired banner.
     */
    @SuppressLint("CheckResult")
    private void openVip() {
        HMBaseActivity activity = (HMBaseActivity) getContext();
        AppModule.getUserModule().openVIP(activity, "9", getLogBundle()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                onPayResult((Integer) o);
            }

            public void onPayResult(Integer status) throws Exception {
                if (status.intValue() == 3) {
                    vipExpiredLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    private void bindListeners() {
        bindLrcScroll2();
        updateFirstListenGuide();
    }

    public void setBookInfoListener(BookInfoListener bookInfoListener) {
        this.bookInfoListener = bookInfoListener;
    }

    /**
     * The guide is rebuilt only while listen_count is below 3 and no guide image is showing.
     * Because playGuideAnimation adds one to the count on each call, this class shows it at most
     * three times. The left margin is width * 3 / 10 - 250, so a 1080-pixel screen gives 324 - 250
     * = 74.
     */
    public void showFirstListenGuide() {
        if (PreferenceUtils.getInstance().getInt("listen_count", 0) < 3
                && (firstListenGuideImage == null || firstListenGuideImage.getVisibility() == View.GONE)) {
            firstListenGuideLayout.removeAllViews();
            firstListenGuideImage = new ImageView(getContext());
            firstListenGuideImage.setVisibility(View.VISIBLE);
            firstListenGuideImage.setImageResource(R.drawable.first_listen_guide);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(500, LinearLayout.LayoutParams.WRAP_CONTENT);
            firstListenGuideImage.setLayoutParams(params);
            int width = getResources().getDisplayMetrics().widthPixels;
            int horizontal_margin = width * 3 / 10 - 250;
            params.leftMargin = horizontal_margin;
            firstListenGuideLayout.addView(firstListenGuideImage);

            playGuideAnimation(getContext());
        } else {
            if (firstListenGuideLayout != null)
                firstListenGuideLayout.setVisibility(View.GONE);
        }
    }

    public void hideFirstListenGuide() {
        if (firstListenGuideLayout != null)
            firstListenGuideLayout.setVisibility(View.GONE);
    }

    /**
     * Nothing happens without views, for an empty list, or when the chapter signature matches the
     * last loaded list. Otherwise the title is updated, a "loading" text is shown and
     * currentPosition is reset. Lines are then built on a worker and published on completion.
     */
    public void loadLrcForChapters(List<IChapter> chapters) {
        if (noLrcView == null || ListUtils.isEmpty(chapters)) {
            return;
        }
        if (isSameChapters(this.chapters, chapters)) {
            Logging.e("lrc_debug", "字幕没有发生变化");
            return;
        }
        Logging.e("lrc_debug", "字幕更新");
        this.chapters = chapters;
        setChapterNumber(getCatalogTitle());
        noLrcView.setText("正在加载字幕...");
        noLrcView.setVisibility(View.VISIBLE);
        lrcListView.setVisibility(View.GONE);
        currentPosition = 0;
        CommonExecutor.execute(new CommonExecutor.ReturnTask() {
            @Override
            public Object run() throws Exception {
                return buildLrcLines();
            }

            public List<HMTextStreamLineWrapper> buildLrcLines() throws Exception {
                long ts = System.currentTimeMillis();
                List<HMTextStreamLineWrapper> result = new ArrayList<>();
                // Chapters with blank content are skipped, so a list where all chapters are blank
                // ends in the "no subtitles" text.
                for (IChapter chapter : chapters) {
                    if (StringUtils.isBlank(chapter.getContent())) {
                        continue;
                    }
                    String loadKey = book.getBookId() + "#" + chapter.getChapterInfo().getChapterId();
                    List<HMTextStreamLineWrapper> lines = lrcCache.get(loadKey);
                    // Parses the chapter only on a cache miss; an empty parse is not stored, so
                    // the next load tries again.
                    if (ListUtils.isEmpty(lines)) {
                        lines = LrcParser.parseChapter(Collections.singletonList(chapter));
                        if (ListUtils.isNotEmpty(lines)) {
                            lrcCache.put(loadKey, lines);
                        }
                    }
                    if (ListUtils.isNotEmpty(lines)) {
                        result.addAll(lines);
                    }
                }
                Logging.d("lrc", "字幕分行执行时间：" + (System.currentTimeMillis() - ts) + " ms");
                return result;
            }


            @Override
            public String getTaskName() {
                return "BookListenFragment-initPlayingTextChapters";
            }
        }, new CommonExecutor.OnExecuteCompleteListener2() {
            @Override
            public void onExecuteComplete(boolean success, Object data, Throwable t) {
                List<HMTextStreamLineWrapper> result = (List<HMTextStreamLineWrapper>) data;
                // The worker can finish after the user has left, so the views are touched only
                // while the fragment is added and its activity is neither finishing nor destroyed.
                if (!isAdded() || isDetached()) {
                    return;
                }
                HMBaseActivity activity = (HMBaseActivity) getActivity();
                if (activity == null) {
                    return;
                }
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                lrcLines.clear();
                if (ListUtils.isNotEmpty(result)) {
                    lrcLines.addAll(result);
                }
                if (ListUtils.isEmpty(lrcLines)) {
                    noLrcView.setText(R.string.has_no_lrc);
                    lrcListView.setVisibility(View.GONE);
                } else {
                    noLrcView.setVisibility(View.GONE);
                    lrcListView.setVisibility(View.VISIBLE);
                    // A new adapter is built on every load; tapping a line seeks the model to it,
                    // and the highlight starts at chapter 0 with no range.
                    lrcAdapter = new LrcAdapter(getContext(), book, lrcLines, new LrcAdapter.OnLineClickListener() {
                        @Override
                        public void onLineClick(int position) {
                            seekToLrcLine(position);
                        }
                    });
                    lrcAdapter.setHighlight(0, null);
                    lrcListView.setAdapter(lrcAdapter);
                }
            }
        });
    }

    /**
     * Either list being empty counts as different, which forces a reload. The comparison follows
     * list order, since the signature joins the entries in sequence.
     */
    private boolean isSameChapters(List<IChapter> chapters1, List<IChapter> chapters2) {
        if (ListUtils.isNotEmpty(chapters1) && ListUtils.isNotEmpty(chapters2)) {
            return chapterSignature(chapters1).equals(chapterSignature(chapters2));
        }
        return false;
    }

    /**
     * Joins "bookId#chapterId+" for each chapter, so two chapters give something like
     * "b1#c1+b1#c2+".
     */
    private String chapterSignature(List<IChapter> chapters) {
        StringBuilder signature = new StringBuilder();
        for (IChapter chapter : chapters) {
            signature.append(chapter.getBookId()).append("#").append(chapter.getChapterInfo().getChapterId()).append("+");
        }
        return signature.toString();
    }

    /**
     * Does nothing before initViews has set coverLayout or while there is no book; otherwise the
     * model's cover is added with MATCH_PARENT size.
     */
    public void attachListenModelView() {
        if (book == null || coverLayout == null) {
            return;
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);

        if (listenModel != null) {
            View bookCoverView = listenModel.getCoverView();
            bookCoverView.setLayoutParams(layoutParams);
            coverLayout.addView(bookCoverView);
        }
    }

    /**
     * Only hands the current book info to the listener; leaving the screen is up to the listener.
     */
    private void onBackClicked() {
        if (bookInfoListener != null)
            bookInfoListener.onBookInfoChanged(getBookInfo());

    }

    private void bindLrcScroll2() {
        lrcListView.setOnScrollListener(new OnScrollStateListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any touch or fling stops auto-sync; only a touch scroll marks the scroll as the
                // user's.
                if (NumberUtils.isIn(scrollState, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL, AbsListView.OnScrollListener.SCROLL_STATE_FLING)) {
                    scrollAutoSync = false;
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        scrolledByUser = true;
                    }
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // On idle, the pending task is replaced with one delayed 3000 ms after a user
                    // scroll or run at once otherwise, and the user flag is reset for the next
                    // scroll.
                    if (pendingScrollTask != null) {
                        long delay = scrolledByUser ? 3 * 1000 : 0;
                        Dispatch.getInstance().removeRunnableByUIThread(pendingScrollTask);
                        pendingScrollTask.pendingScroll = scrolledByUser;
                        Dispatch.getInstance().postDelayedByUIThread(pendingScrollTask, delay);
                        scrolledByUser = false;
                    }
                }
            }
        });
    }

    /**
     * Turns auto-sync back on; after a user scroll it also replays the last progress intent so the
     * highlight and scroll catch up at once.
     */
    private class PendingScrollTask implements Runnable {

        private boolean pendingScroll = false;

        @Override
        public void run() {
            // onDestroy nulls the field, so a run that was already queued returns without touching
            // views.
            if (pendingScrollTask == null) {
                return;
            }
            scrollAutoSync = true;
            if (pendingScroll) {
                handleIntent(pendingIntent);
            }
        }
    }

    /**
     * Keeps the guide layout visible while listen_count is under 300; at or above that it hides
     * the layout and stops any running guide animation.
     */
    private void updateFirstListenGuide() {
        if (PreferenceUtils.getInstance().getInt("listen_count", 0) < 300) {
            if (firstListenGuideLayout != null) {
                firstListenGuideLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (firstListenGuideLayout != null) {
                firstListenGuideLayout.setVisibility(View.GONE);
            }
            if (firstListenGuideImage != null) {
                firstListenGuideImage.clearAnimation();
            }
        }
    }

    /**
     * Loaded anchors are kept only so onDestroy and the chooser can recycle them; loading and
     * error callbacks are ignored.
     */
    private void initAnchorPresenter() {
        anchorPresenter = new AnchorPresenter();
        anchorPresenter.attachView(new AnchorPresenter.AnchorView() {
            @Override
            public void onLoading(boolean flag) {

            }

            @Override
            public void onAnchorsLoaded(List<VirtualAnchor> anchorList) {
                anchors = anchorList;
            }

            @Override
            public void onError(String errorMsg) {

            }
        });
        anchorPresenter.loadAnchors();
    }

    private void initLrcPager() {
        // Serves the fixed pagerViews list; destroyItem only detaches a view, so the same view is
        // added again when its page comes back.
        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return pagerViews.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(pagerViews.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = pagerViews.get(position);
                container.addView(view);
                return view;
            }
        };
        coverPager.setAdapter(pagerAdapter);
        coverPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Repaints the dots, records page statistics, shows the point-read guide on the
            // subtitle page and hides it on the cover, then saves the page.
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < pageIndicators.length; i++) {
                    pageIndicators[i].setBackgroundResource(position == i ? R.drawable.ic_viewpager_indicator_red_focused : R.drawable.ic_viewpager_indicator_gray_unfocused);
                }
                if (position == 0) {
                    BookSrcInfoBuilder.recordFirstPage();
                    hidePointReadGuide();
                }
                if (position == 1) {
                    BookSrcInfoBuilder.recordSecondPage();
                    showPointReadGuide();
                }
                saveLastPage(getContext(), position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The listener is added first, so restoring page 1 without animation also goes through
        // onPageSelected; page 0 is only recorded.
        int lastPage = getLastPage(getContext());
        if (lastPage > 0) {
            coverPager.setCurrentItem(lastPage, false);
            BookSrcInfoBuilder.recordSecondPage();
        } else {
            BookSrcInfoBuilder.recordFirstPage();
        }
    }

    public void setChapterNumber(String chapterTitle) {
        chapterNumberView.setText(chapterTitle);
    }

    private String getChapterTitle() {
        // With no ChapterProvider the catalog is null and ChapterTitleHelper works from the
        // chapter and index alone.
        return ChapterTitleHelper.getTitle(getCatalog(), currentChapter, chapterIndex);
    }

    private String getCatalogTitle() {
        // Listen mode 1 yields a null title, which clears the chapter label in the cover.
        return ConfigPrefs.getListenMode(book) == 1 ? null : getChapterTitle();
    }

    /**
     * Each call adds one to listen_count. The five animations are loaded together if any is
     * missing, and the listeners are set again on every call. After 100 ms, animTask starts the
     * fourth animation, which leads to the first. The first and second then alternate until the
     * first has ended five times, after which the fifth and then the third run, and the third
     * hides the image. Each step starts only while the image is still visible.
     */
    public void playGuideAnimation(final Context context) {
        int count = PreferenceUtils.getInstance().getInt("listen_count", 0);
        PreferenceUtils.getInstance().putIntAsync("listen_count", ++count);

        if (firstListenGuideImage != null && firstListenGuideLayout.getVisibility() == View.VISIBLE) {
            if (guideAnimFirst == null || guideAnimSecond == null || guideAnimThird == null
                    || guideAnimFourth == null || guideAnimFifth == null) {
                guideAnimFirst =
                        AnimationUtils.loadAnimation(context, R.anim.book_player_to_read_guide);
                guideAnimSecond =
                        AnimationUtils.loadAnimation(context, R.anim.book_player_to_read_guide_2);
                guideAnimThird =
                        AnimationUtils.loadAnimation(context, R.anim.book_player_to_read_guide_3);
                guideAnimFourth =
                        AnimationUtils.loadAnimation(context, R.anim.book_player_to_read_guide_4);
                guideAnimFifth =
                        AnimationUtils.loadAnimation(context, R.anim.book_player_to_read_guide_5);
            }

            guideAnimFirst.setAnimationListener(new Animation.AnimationListener() {
                // Lives in this call's listener, so every call to playGuideAnimation starts the
                // count again at 0.
                private int repeatCount = 0;

                @Override
                public void onAnimationStart(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // Animation callbacks can come after the fragment has left, so each listener
                    // returns early instead of touching views.
                    if (!isAdded() || isDetached()) return;
                    if (repeatCount < 4) {
                        repeatCount++;
                        if (firstListenGuideImage.getVisibility() == View.VISIBLE) {
                            firstListenGuideImage.startAnimation(guideAnimSecond);
                        }
                    } else {
                        repeatCount = 0;
                        if (firstListenGuideImage.getVisibility() == View.VISIBLE) {
                            firstListenGuideImage.startAnimation(guideAnimFifth);
                        }
                    }
                }
            });

            guideAnimSecond.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    if (!isAdded() || isDetached()) return;
                    if (firstListenGuideImage.getVisibility() == View.VISIBLE) {
                        firstListenGuideImage.startAnimation(guideAnimFirst);
                    }
                }
            });

            guideAnimThird.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    if (!isAdded() || isDetached()) return;
                    firstListenGuideImage.setVisibility(View.GONE);
                }
            });

            guideAnimFourth.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    if (!isAdded() || isDetached()) return;
                    if (firstListenGuideImage.getVisibility() == View.VISIBLE) {
                        firstListenGuideImage.startAnimation(guideAnimFirst);
                    }
                }
            });
            Logging.d("BookListenFragment", "正在创建mAnimTask");
            animTask = new Runnable() {
                @Override
                public void run() {
                    firstListenGuideImage.startAnimation(guideAnimFourth);
                }
            };

            guideAnimFifth.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    if (!isAdded() || isDetached()) return;
                    if (firstListenGuideImage.getVisibility() == View.VISIBLE) {
                        firstListenGuideImage.startAnimation(guideAnimThird);
                    }
                }
            });

            Dispatch.getInstance().postDelayedByUIThread(animTask, 100);
        }
    }

    @Override
    @SuppressLint("CheckResult")
    public void onDestroy() {
        // Removing and nulling the task first stops a queued re-sync from running during teardown.
        if (pendingScrollTask != null) {
            Dispatch.getInstance().removeRunnableByUIThread(pendingScrollTask);
            pendingScrollTask = null;
        }

        // The pager field still holds the view after onDestroyView, so the last page can be saved
        // here.
        int finalItem = coverPager.getCurrentItem();
        saveLastPage(getContext(), finalItem);

        // After the shelf check answers, the book's VIP type is saved under "book_vip_type_" plus
        // the book id, but only when the book is on the shelf.
        if (book != null && book instanceof Book) {
            ShelfManager.getInstance().isOnShelf(book.getBookId())
                    .subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            onFinishedResult((Boolean) o);
                        }

                        public void onFinishedResult(Boolean finished) throws Exception {
                            if (finished) {
                                PreferenceUtils.getInstance().putString("book_vip_type_" + book.getBookId(), ((Book) book).vipBookType);
                            }
                        }
                    });
        }

        if (anchorPresenter != null) {
            anchorPresenter.detachView();
        }
        // The order keeps callbacks from reaching released objects: the presenter is detached and
        // the timer cancelled before the anchors are recycled and the model is released.
        cancelLoadingTimeout();
        AnchorHelper.recycle(anchors);

        if (listenModel != null) {
            listenModel.release();
            listenModel = null;
        }
        if (animTask != null) {
            Logging.d("BookListenFragment", "删除mAnimTask");
            Dispatch.getInstance().removeRunnableByUIThread(animTask);
        }
        if (shareTask != null) {
            Logging.d("BookListenFragment", "删除mShareTask");
            Dispatch.getInstance().removeRunnableByUIThread(shareTask);
        }
        super.onDestroy();
    }

    /**
     * Zero or negative input is ignored, which also avoids dividing by zero. The total is
     * textLength / speed seconds: 6000 at speed 4.0 gives 1500 s, so 1,500,000 ms. A float cast to
     * int stops at Integer.MAX_VALUE instead of wrapping.
     */
    public void updateDuration(int textLength, float speed, String from) {
        if (speed <= 0 || textLength <= 0) {
            return;
        }
        playDuration = (int) ((textLength / speed) * 1000f);

        if (timeStartView != null && timeEndView != null) {
            timeStartView.setVisibility(View.VISIBLE);
            timeEndView.setVisibility(View.VISIBLE);
            timeEndView.setText(DateTimeUtil.longForTime(playDuration));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Registers the download callback again for the result being downloaded, so progress keeps
        // reaching the ring view.
        if (anchorDownloadCallback != null && playingResult != null) {
            AnchorDownloadManager.getInstance().trackDownload(playingResult, anchorDownloadCallback);
        }
    }

    public void handleIntent(Intent intent) {
        // Stored before forwarding so PendingScrollTask can replay it after a user scroll even
        // when no model exists yet.
        pendingIntent = intent;
        if (listenModel != null) {
            listenModel.onPlayProgress(intent);
        }
    }

    public void dismissFirstListenGuide() {
        // Hides the guide only once listen_count is above 2; on earlier listens the cover tap
        // leaves it showing.
        if (PreferenceUtils.getInstance().getInt("listen_count", 0) > 2) {
            if (firstListenGuideLayout != null) {
                firstListenGuideLayout.setVisibility(View.GONE);
            }
        }
    }

    private void openReadPage() {
        if (bookInfoListener != null) {
            bookInfoListener.onBookInfoRemoved(getBookInfo());
        }
    }

    /**
     * Without a player the state counts as 0. States 3 and 4 show the pause icon with a "pause"
     * description and every other state the play icon. The spinner is always hidden.
     */
    public void updatePlayPauseButton() {

        if (playPauseButton == null) {
            return;
        }
        PlayerService player = HMApp.getPlayer();
        int state = player != null ? player.getState() : 0;
        if (NumberUtils.isIn(state, 4, 3)) {
            if (pauseDrawable == null) {
                pauseDrawable = getCachedDrawable(R.drawable.btn_pause);
            }
            playPauseButton.setImageDrawable(pauseDrawable);
            playPauseButton.setContentDescription("暂停");
        } else {
            if (playDrawable == null) {
                playDrawable = getCachedDrawable(R.drawable.btn_play);
            }
            playPauseButton.setImageDrawable(playDrawable);
            playPauseButton.setContentDescription("开始听书");
        }
        hideLoading();
    }

    public void showPlayIcon() {
        if (playPauseButton != null) {
            if (playDrawable == null) {
                playDrawable = getCachedDrawable(R.drawable.btn_play);
            }
            playPauseButton.setImageDrawable(playDrawable);
            playPauseButton.setContentDescription("开始听书");

            hideLoading();
        }
    }

    public void showPlayIconIdle() {
        if (playPauseButton != null) {
            if (playDrawable == null) {
                playDrawable = getCachedDrawable(R.drawable.btn_play);
            }
            playPauseButton.setImageDrawable(playDrawable);
            playPauseButton.setContentDescription("开始听书");
            hideLoading();
        }
    }

    /**
     * A null result keeps the old currentAnchor but clears anchorResult. The view refresh may
     * start tracking an offline download, and the share guide is scheduled only if none is
     * pending.
     */
    public void setAnchor(VirtualResult result) {
        if (result != null) {
            currentAnchor = result.virtualAnchor;
        }
        anchorResult = result;
        refreshSpeedText();
        refreshAnchorView(result);
        scheduleShareGuide(result);
    }

    /**
     * Runs only for a book that is null or sharable, and at most once until shareScheduled is
     * reset; any earlier task is removed before the new one is posted 15 seconds later.
     */
    private void scheduleShareGuide(final VirtualResult result) {
        if ((book == null || book.sharable()) && !shareScheduled) {
            shareScheduled = true;
            if (shareTask != null) {
                Logging.d("BookListenFragment", "删除mShareTask-A");
                Dispatch.getInstance().removeRunnableByUIThread(shareTask);
                shareTask = null;
            }
            Logging.d("BookListenFragment", "正在创建mShareTask-A");

            shareTask = new Runnable() {
                @Override
                public void run() {
                    // When it fires, the guide is shown only while the fragment is visible, for a
                    // type-2 anchor, and once per book through the "SHARE_GUIDE#bookId" key.
                    if (isVisible()) {
                        String configKey = "SHARE_GUIDE" + "#" + book.getBookId();
                        boolean showGuide = ShelfPreferences.getInstance().getBoolean(configKey, true);
                        boolean isUserVoice = result != null && result.virtualAnchor != null && result.virtualAnchor.type == 2;

                        if (isUserVoice && showGuide) {
                            shareGuideLayout.setVisibility(View.VISIBLE);
                            ShelfPreferences.getInstance().putBooleanAsync(configKey, false);
                            showShareGuide();
                        } else {
                            shareGuideLayout.setVisibility(View.GONE);
                        }
                    }
                }
            };

            Dispatch.getInstance().postDelayedByUIThread(shareTask, 15 * 1000);
        }
    }

    /**
     * Takes the anchor from the player's playing result; a null result leaves currentAnchor as it
     * was and shows the default avatar.
     */
    public void refreshAnchorFromPlayer() {
        PlayerService player = HMApp.getPlayer();
        if (player != null) {
            VirtualResult result = player.getPlayingResult();
            if (result != null) {
                currentAnchor = result.virtualAnchor;
            }
            refreshAnchorView(result);
        }
    }

    public void updateProgress(float progress) {
        // Skipped while the user is dragging; the float progress is cut to an int, so 42.9 sets
        // 42.
        if (!seeking) {
            progressSeekBar.setProgress((int) progress);
        }
    }

    public void updateTimeProgress(int offset, int length) {
        if (playDuration > 0 && length > 0) {
            // offset times playDuration is worked out in long, since playDuration is a long:
            // offset 1500 of 6000 with a total of 1,200,000 ms gives 300,000 ms.
            currentPosition = offset * playDuration / length;
            String text = DateTimeUtil.longForTime(currentPosition);
            timeStartView.setText(text);
        }
    }

    private ImageView loadingView;
    private ImageView loadingCenterView;

    public void showLoading() {
        // Runs only when the spinner is hidden, so repeated calls neither restart the animation
        // nor push the timeout back.
        if (loadingView.getVisibility() != View.VISIBLE) {
            playPauseButton.setVisibility(View.INVISIBLE);
            startLoadingAnim();
            startLoadingTimeout();
        }
    }

    private void startLoadingAnim() {
        if (loadingAnimation == null) {
            createLoadingAnim();
        }
        loadingView.setVisibility(View.VISIBLE);
        loadingView.setAnimation(loadingAnimation);
        loadingCenterView.setVisibility(View.VISIBLE);
        loadingAnimation.startNow();
    }

    private void stopLoadingAnim() {
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
        loadingCenterView.setVisibility(View.GONE);
    }

    private void createLoadingAnim() {
        // One full turn around the view's center every 1000 ms, repeating forever, with a linear
        // interpolator so the speed stays even.
        loadingAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation.setDuration(1000);
        loadingAnimation.setRepeatCount(Animation.INFINITE);
        loadingAnimation.setInterpolator(new LinearInterpolator());
    }

    /**
     * No timeout runs while the cellular-play dialog is open, or when a player exists but has no
     * playing result; a missing player does not stop the timer.
     */
    private void startLoadingTimeout() {
        if (CellularPlayDialog.isShowing(hostActivity)) {
            return;
        }
        PlayerService player = HMApp.getPlayer();
        if (player != null && player.getPlayingResult() == null) {
            return;
        }
        if (loadingTimer == null) {
            // A 10-second timer whose 2-second ticks are ignored; when it ends with the spinner
            // still showing, the play button comes back in its idle state.
            loadingTimer = new CountDownTimer(10000, 2000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    if (isAdded() && loadingView.getVisibility() == View.VISIBLE) {
                        playPauseButton.setVisibility(View.VISIBLE);
                        showPlayIconIdle();
                        hideLoading();
                    }
                }
            };
            loadingTimer.start();
        } else {
            // The existing timer is restarted, so the 10 seconds count from the latest call.
            loadingTimer.cancel();
            loadingTimer.start();
        }
    }

    public void cancelLoadingTimeout() {
        if (loadingTimer != null) loadingTimer.cancel();
    }

    private View pointReadGuideView;
    private ImageView cloneVoiceGuideImage;
    private LinearLayout copyrightExpiredLayout;
    private TextView copyrightExpiredText;

    /**
     * Returns while the fragment is not added, since getString and Glide need an attached
     * fragment. The label reads online, offline or unknown, and user voices are labelled online.
     * An anchor that is offline only and not downloaded gets its download tracked with the
     * progress ring. A null result shows the default avatar and hides the voice selector and the
     * verified tag.
     */
    private void refreshAnchorView(VirtualResult result) {
        if (!isAdded()) {
            return;
        }
        if (result != null) {
            String anchorImg = result.virtualAnchor.absoluteIconUrl();
            if (StringUtils.isNotBlank(anchorImg)) {
                Glide.with(this).load(anchorImg).into(anchorAvatar);
            } else {
                anchorAvatar.setImageResource(R.drawable.default_icon_for_user_voice);
            }
            audioNameView.setText(getString(R.string.read_listen_anchor_name, result.virtualAnchor.name));
            anchorAvatar.setContentDescription(getString(R.string.read_listen_anchor_name, result.virtualAnchor.name));

            effectSelectorView.setVisibility(View.VISIBLE);
            if (result.identifierInfo.isOnline()) {
                effectSelectorView.setText(getString(R.string.online_tts));
            } else if (result.identifierInfo.isOffline()) {
                effectSelectorView.setText(getString(R.string.offline_tts));
            } else if (result.identifierInfo.isUserVoice()) {
                effectSelectorView.setText(getString(R.string.online_tts));
            } else {
                effectSelectorView.setText(getString(R.string.unknown_tts));
            }

            if (result.virtualAnchor.hasOffline() && !result.virtualAnchor.hasOnline() && !result.isDownloaded()) { //未下载
                playingResult = result;
                roundProgressBar.setVisibility(View.VISIBLE);
                // One callback is created lazily and reused for every tracked download, so onStop
                // can register the same object again.
                if (anchorDownloadCallback == null) {
                    anchorDownloadCallback = new DownloadListener<VirtualResult>() {

                        @Override
                        public void onComplete(VirtualResult virtualResult) {
                            hideLoading();
                            roundProgressBar.setVisibility(View.GONE);
                            PlayerService player = HMApp.getPlayer();
                            if (player != null) {
                                // When the download completes, the player and the model both
                                // switch to the downloaded result, which is the change that
                                // openAnchorChooser held back for offline results.
                                player.setPlayingResult(virtualResult);
                                if (listenModel != null) {
                                    listenModel.changeAnchor(virtualResult);
                                }
                            }

                        }

                        @Override
                        public void onError(VirtualResult virtualResult, String errorId, String failMsg) {
                            roundProgressBar.setVisibility(View.GONE);
                            hideLoading();
                        }

                        @Override
                        public void onProgress(VirtualResult virtualResult, int taskId, float progress) {
                            // Only task id 1 moves the ring and the spinner; progress from other
                            // tasks is ignored here.
                            if (taskId == 1) {
                                roundProgressBar.setProgress((int) progress);
                                showLoading();
                            }
                        }
                    };
                }
                AnchorDownloadManager.getInstance().trackDownload(result, anchorDownloadCallback);
            }
            if (result.virtualAnchor.isVerified()) {
                verifiedTag.setVisibility(View.VISIBLE);
            } else {
                verifiedTag.setVisibility(View.GONE);
            }
        } else {
            anchorAvatar.setVisibility(View.VISIBLE);
            anchorAvatar.setImageResource(R.drawable.default_icon_for_user_voice);
            effectSelectorView.setVisibility(View.GONE);
            verifiedTag.setVisibility(View.GONE);
        }
    }

    private DownloadListener<VirtualResult> anchorDownloadCallback;

    /**
     * Falls back to the application context when the fragment has none. If there is still no
     * context, the case is reported and null is returned without caching, so a later call tries
     * again.
     */
    private Drawable getCachedDrawable(int icon) {
        Drawable drawable = drawableCache.get(icon);
        if (drawable == null) {
            Context context = getContext();
            if (context == null) {
                context = HMApp.getApp();
                if (context == null) {
                    ExceptionHandler.report("error" + ".common", new Exception("BookListenFragment2: null == getContext()"));
                    return null;
                }
            }
            drawable = ContextCompat.getDrawable(context, icon);
            drawableCache.put(icon, drawable);
        }
        return drawable;
    }

    private void openTimerDialog() {
        new TimerDialog(hostActivity).show();
    }

    /**
     * Chooses a new anchor through AnchorChooserDialog unless there is no book or a chooser is
     * already open. In both cases the "new_anchor_tag" preference is then set to false.
     */
    private void openAnchorChooser() {
        if (book != null && !anchorSwitching) {
            final AnchorSelectListener anchorSelectListener = new AnchorSelectListener() {
                @Override
                public void onAnchorSelected(VirtualResult result) {
                    setAnchor(result);
                    // An offline result that is not downloaded is only stored; the model switches
                    // when the download callback in refreshAnchorView completes.
                    if (!result.identifierInfo.isOffline() || result.isDownloaded()) {
                        listenModel.changeAnchor(result);
                    }
                    refreshSpeedText();
                }

                @Override
                public void onUserVoiceSelected(HMUserVoice voice) {
                    VirtualResult result = AnchorConverter.fromUserVoice(voice);
                    if (result != null) {
                        PlayerService player = HMApp.getPlayer();
                        // Without a player the choice is dropped. While nothing plays it is always
                        // applied; during playback it is applied only when the anchor id or voice
                        // name differs, so picking the current voice does not restart it.
                        if (player == null) return;
                        if (!player.isPlaying()) {
                            setAnchor(result);
                            listenModel.changeAnchor(result);
                            refreshSpeedText();
                            return;
                        }
                        VirtualResult lastResult = player.getPlayingResult();
                        if (lastResult == null || !TextUtils.equals(lastResult.virtualAnchor.id, result.virtualAnchor.id) || !lastResult.identifierInfo.voiceName.equals(result.identifierInfo.voiceName)) {
                            setAnchor(result);
                            listenModel.changeAnchor(result);
                            refreshSpeedText();
                        }
                    }
                }
            };

            AnchorChooserDialog dialog = AnchorChooserDialog.create((HMThemeBaseActivity) this.getActivity(), anchorSelectListener, book);
            anchorSwitching = true;
            // Clearing the flag lets the share guide be scheduled again for the newly chosen
            // anchor.
            shareScheduled = false;
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    AnchorHelper.recycle(anchors);
                    anchorSwitching = false;
                }
            });
        } else {
            AnchorHelper.recycle(anchors);
        }
        PreferenceUtils.getInstance().putBooleanAsync("new_anchor_tag", false);
    }

    /**
     * Does nothing until both views exist; it also cancels the loading timeout so a later timer
     * cannot reset the button.
     */
    public void hideLoading() {
        if (playPauseButton != null && loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingView.clearAnimation();
            playPauseButton.setVisibility(View.VISIBLE);
            stopLoadingAnim();
            cancelLoadingTimeout();
        }
    }

    public void setCurrentChapter(IChapter chapter, String source) {
        this.currentChapter = chapter;
        if (this.currentChapter != null) {
            // The chapter's index string is parsed, with -1 when it is not a number; a null
            // chapter leaves chapterIndex as it was.
            chapterIndex = NumberUtils.parseInt(this.currentChapter.getChapterInfo().getChapterIndex(), -1);
        }
    }

    public void onPlayProgress(Intent intent) {
        if (listenModel != null) {
            // A chapter offset extra of exactly 0 resets the seek bar; a missing extra defaults to
            // -1 and leaves it. Without a model the intent is dropped.
            if (progressSeekBar != null && intent.getIntExtra("key.text.chapter.offset", -1) == 0) {
                progressSeekBar.setProgress(0);
            }
            listenModel.handleIntent(intent);
        }
    }

    public void refreshPlayState() {
        int state = PlayerService.getPlayState();
        // When the model's load state is 2, player states 0, 1, 5 and 2 are shown as state 3; for
        // example, state 1 becomes 3, which starts the spinner and refreshes the anchor.
        updatePlayState(listenModel != null && NumberUtils.isIn(state, 0, 1, 5, 2) && listenModel.getLoadState() == 2 ? 3 : state);
    }

    public void updatePlayState(int state) {
        if (playPauseButton != null) {
            PlayerService player = HMApp.getPlayer();
            // State 3 shows the spinner and refreshes the anchor, state 0 shows the idle play
            // icon, state 4 lets updatePlayPauseButton choose the icon, and every other state
            // shows the play icon. The back-audio icon and the subtitle range are then reset
            // whatever the state.
            if (state == 3) {
                showLoading();
                setAnchor(player == null ? null : player.getPlayingResult());
            } else if (state == 0) {
                playPauseButton.setVisibility(View.VISIBLE);
                showPlayIconIdle();
            } else if (state == 4) {
                updatePlayPauseButton();
            } else {
                showPlayIcon();
            }
            refreshBackAudioIcon();
            if (lrcAdapter != null) {
                lrcAdapter.setHighlightRange((Range) null);
            }
        }
    }

    public void refreshBackAudioIcon() {
        if (backAudioButton != null) {
            PlayerService player = HMApp.getPlayer();
            if (player != null && player.isBackAudioOn()) {
                backAudioButton.setImageResource(R.drawable.back_audio_selected);
            } else {
                backAudioButton.setImageResource(R.drawable.ic_back_audio);
            }
        }
    }

    /**
     * Uses the player's book only when it has the same id as this screen's book, which must be
     * non-null, and falls back to the fragment's book otherwise; the progress must not be null.
     * For a web book whose chapter has no content yet, the content is filled from
     * PlayerService.loadChapterContent.
     */
    @Override
    public BookInfo getBookInfo() {
        BookInfo bookInfo = new BookInfo();
        PlayerService player = HMApp.getPlayer();
        IBook playingBook = player != null ? player.getPlayingBook() : null;
        if (playingBook != null && !TextUtils.equals(playingBook.getBookId(), book.getBookId())) {
            playingBook = null;
        }
        if (playingBook == null) {
            playingBook = book;
        }
        bookInfo.book = playingBook;
        bookInfo.chapterIndex = playingBook.getProgress().getLastReadChapterIndex();
        bookInfo.pageStart = playingBook.getProgress().getLastReadChapterOffset();
        if (playingBook instanceof WebBook) {
            if (listenModel instanceof WebBookListenModel) {
                WebChapter chapter = ((WebBookListenModel) listenModel).getChapter();
                if (chapter != null && StringUtils.isBlank(chapter.getContent())) {
                    WebChapter chapterInPlayer = PlayerService.loadChapterContent(chapter);
                    if (chapterInPlayer != null) {
                        chapter.setContent(chapterInPlayer.getContent());
                    }
                }
                bookInfo.mChapter = chapter;
            }
        }
        return bookInfo;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (book instanceof Book && copyrightExpiredLayout.getVisibility() == View.GONE) {
            VipPriceCalculator.showExpiredTips((Book) book, getContext(), vipExpiredLayout, vipExpiredTipsView);
        }
        PageStatistics.onPageStart("PAGE_BOOK_PLAY");
        HashMap<String, String> params = new HashMap<String, String>();
        if (book != null) {
            params.put("EVENT_AUDIO_BOOK_ID", book.getBookId());
            params.put("EVENT_AUDIO_BOOK_NAME", book.getName());
            params.put("EVENT_AUDIO_BOOK_AUTHOR", book.getAuthor());
        }
        PageStatistics.onEvent("EVENT_OPEN_PALYER", params);

        Bundle bundle = this.getActivity().getIntent().getExtras();
        if (bundle != null) {
            String from = bundle.getString("from");
            // firstEntry becomes false on resume unless the activity was opened from the audio
            // catalog.
            if (firstEntry && (from == null || !from.equals("from_book_audio_catalog"))) {
                firstEntry = false;
            }
        }
        pauseFlag = false;
        // Each resume allows one more share-guide schedule.
        shareScheduled = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        PageStatistics.onPageEnd("PAGE_BOOK_PLAY");
        PageStatistics.onEventEnd("EVENT_INTO_WORDS_SHOW");
        if (!pauseFlag) {
            pauseFlag = false;
            firstEntry = true;
        }
    }


    /**
     * Marks chapterLoaded the first time a chapter is known, taken from the player or else from
     * currentChapter; without either it stays false, and bookId is not read.
     */
    public void onChapterPlayed(String bookId) {
        IChapter chapter = PlayerService.getPlayingChapter();
        if (chapter == null) {
            chapter = currentChapter;
        }
        if (chapter == null) {
            return;
        }
        if (chapterLoaded) {
            return;
        }
        chapterLoaded = true;
    }

    public void setChapterProvider(ChapterProvider chapterProvider) {
        this.chapterProvider = chapterProvider;
    }


    /**
     * With the timer idle, the unset icon and default text are shown. Otherwise the set icon is
     * shown, and only an intent updates the text: count type -1 shows the end-of-chapter text, any
     * other type the formatted "playTime" extra. A null intent keeps the current text.
     */
    public void updateTimerText(Intent intent) {
        if (timerButton == null) {
            return;
        }
        boolean timerIdle = ReadSessionManager.getInstance().isTimerIdle();
        if (timerIdle) {
            timerButton.setImageDrawable(getCachedDrawable(R.drawable.btn_timer_unset));
            timerView.setText(R.string.player_timing_text);
        } else {
            timerButton.setImageDrawable(getCachedDrawable(R.drawable.btn_timer_seted));
            if (intent != null) {
                int time = intent.getIntExtra("playTime", 0);
                if (time == 0) {
                    timerView.setText(R.string.player_timing_text);
                }
                int p = ReadSessionManager.getInstance().getCountType();
                Logging.i("xxx", "LogUtils message countType:" + p);
                if (p == -1) {
                    timerView.setText("播完本章");
                } else {
                    timerView.setText(TimerDialog.formatTimerText(time));
                }
            }
        }
    }

    @Override
    public String getPagePath() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof HMBaseActivity) {
            HMBaseActivity baseActivity = (HMBaseActivity) activity;
            return baseActivity.getPagePath();
        }
        return null;
    }

    /**
     * Without a provider both getters return null, which loadLrcForChapters and restoreCover treat
     * as "nothing to show".
     */
    private List<IChapter> getPlayingChapters() {
        return chapterProvider != null ? chapterProvider.getChapters() : null;
    }

    private ICatalog getCatalog() {
        return chapterProvider != null ? chapterProvider.getCatalog() : null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("book", book);
        outState.putInt("chapterIndex", chapterIndex);
        outState.putInt("chapterOffset", chapterOffset);
    }

    private void showNetworkError() {
        boolean networkConnected = IflyHelper.isConnectNetwork(HMApp.getApp());
        if (!networkConnected) {
            showToast(R.string.network_not_available);
        }
    }

    public void hideVip() {
        if (vipExpiredLayout != null) {
            vipExpiredLayout.setVisibility(View.GONE);
        }
    }

    /**
     * One preference file and one key hold the page for all books, so the last page chosen applies
     * to every book; apply writes it asynchronously.
     */
    private static void saveLastPage(Context context, int pageIndex) {
        if (context != null) {
            context.getSharedPreferences("last.listen.page.index", Context.MODE_PRIVATE)
                    .edit().putInt("last.listen.page.index", pageIndex).apply();
        }
    }

    public static int getLastPage(Context context) {
        return context != null ? context.getSharedPreferences("last.listen.page.index", Context.MODE_PRIVATE)
                .getInt("last.listen.page.index", 0) : 0;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logging.d("BookListenFragment2", "hidden = " + hidden);
        // Records which page is showing whenever the fragment becomes visible again.
        if (!hidden) {
            int finalItem = coverPager.getCurrentItem();
            if (finalItem == 0) {
                BookSrcInfoBuilder.recordFirstPage();
            }
            if (finalItem == 1) {
                BookSrcInfoBuilder.recordSecondPage();
            }
        }
    }

    /**
     * Parses a single text with the given chapter index and 36 passed through, without the cache
     * or the signature check; it does not update the chapters field and does not reset the
     * highlight as loadLrcForChapters does.
     */
    public void loadLrcForText(final String text, final int chapterIndex) {
        CommonExecutor.execute(new CommonExecutor.ReturnTask() {
            @Override
            public Object run() throws Exception {
                return buildLrcLines();
            }

            public List<HMTextStreamLineWrapper> buildLrcLines() throws Exception {
                // Blank text gives null, which the completion callback treats like an empty list
                // and shows the "no subtitles" text.
                return StringUtils.isBlank(text) ? null : LrcParser.parseText(chapterIndex, text, 36);
            }

            @Override
            public String getTaskName() {
                return "BookListenFragment-showPlayingContent";
            }
        }, new CommonExecutor.OnExecuteCompleteListener2() {
            @Override
            public void onExecuteComplete(boolean success, Object data, Throwable t) {
                List<HMTextStreamLineWrapper> result = (List<HMTextStreamLineWrapper>) data;
                if (!isAdded() || isDetached()) {
                    return;
                }
                HMBaseActivity activity = (HMBaseActivity) getActivity();
                if (activity == null) {
                    return;
                }
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                lrcLines.clear();
                if (ListUtils.isNotEmpty(result)) {
                    lrcLines.addAll(result);
                }
                if (ListUtils.isEmpty(lrcLines)) {
                    noLrcView.setText(R.string.has_no_lrc);
                    lrcListView.setVisibility(View.GONE);
                } else {
                    noLrcView.setVisibility(View.GONE);
                    lrcListView.setVisibility(View.VISIBLE);
                    lrcAdapter = new LrcAdapter(getContext(), book, lrcLines, new LrcAdapter.OnLineClickListener() {
                        @Override
                        public void onLineClick(int position) {
                            seekToLrcLine(position);
                        }
                    });
                    lrcListView.setAdapter(lrcAdapter);
                }
            }
        });
    }

    private void seekToLrcLine(int position) {
        if (listenModel != null) {
            listenModel.playLrcLine(this, position);
        }
    }

    /**
     * The host supplies the playing chapters and the catalog; it must be set before onViewCreated
     * for the first subtitle load to use it.
     */
    interface ChapterProvider {
        List<IChapter> getChapters();

        ICatalog getCatalog();
    }

    /**
     * The host receives the book info on back (changed) or when switching to reading (removed).
     */
    public interface BookInfoListener {

        void onBookInfoChanged(BookInfo bookInfo);

        void onBookInfoRemoved(BookInfo bookInfo);
    }

    /**
     * The lyric line at position, or null.
     */
    public HMTextStreamLineWrapper getLrcLine(int position) {
        return position >= 0 && position < lrcLines.size() ? lrcLines.get(position) : null;
    }

    /**
     * 返回 offset 所在行的下标；lines 为空或 offset 为负时返回 -1
     */
    public static int findLrcIndex(int offset, List<HMTextStreamLineWrapper> lines) {
        // For example, with line starts 0, 40 and 90: offset 50 returns 1 and offset 200 returns
        // 2. An offset at or before the first start returns 0. The scan is linear over the list.
        if (lines == null || offset < 0) {
            return -1;
        }
        if (offset <= lines.get(0).mLine.startOffset) {
            // return first line
            return 0;
        } else {
            for (int i = 0, size1 = lines.size() - 1; i < size1; i++) {
                TextLine line = lines.get(i).mLine;
                TextLine nextLine = lines.get(i + 1).mLine;
                // An offset equal to the last line's start never matches inside the loop, since
                // the loop stops one short of the end, and falls through to the last index.
                if (offset >= line.startOffset && offset < nextLine.startOffset) {
                    return i;
                }
            }
            // return last line
            return lines.size() - 1;
        }
    }

    /**
     * Skips repeated updates for the same chapter and range. It scrolls only while auto-sync is
     * on, the list has more than one line, the range is not empty and the first line belongs to
     * this chapter. A scroll happens when the selection starts above the first visible row or
     * reaches the last visible one.
     */
    public void updateLrcHighlight(int chapterIndex, Range range) {
        if (lrcAdapter == null) {
            return;
        }
        Range oldRange = lrcAdapter.getHighlightRange();
        if (lrcAdapter.getHighlightChapter() == chapterIndex && oldRange != null && oldRange.equals(range)) {
            return; //高亮没有发生变化
        }
        lrcAdapter.setHighlight(chapterIndex, range);
        if (!scrollAutoSync || ListUtils.size(lrcLines) <= 1 || range == null || range.isEmpty()) {
            return;
        }
        if (lrcLines.get(0).mChapterIndex != chapterIndex) {
            return;
        }
        int firstSelectionIndex = findLrcIndex(range.start, lrcLines);
        int lastSelectionIndex = findLrcIndex(range.end, lrcLines);
        int firstVisibleItem = lrcListView.getFirstVisiblePosition();
        int lastVisibleItem = lrcListView.getLastVisiblePosition();

        if (firstSelectionIndex < firstVisibleItem || lastSelectionIndex >= lastVisibleItem) {
            int middleSelectionIndex = (firstSelectionIndex + lastSelectionIndex) / 2;
            int screenSize = lastVisibleItem - firstVisibleItem;
            // Visible rows 10 to 20 with a selection of 20 to 21 give a middle of 20 and a
            // distance of |5 + 20 - 10| = 15. That is near enough for a smooth scroll to row 20 -
            // 5 + 1 = 16, limited to the middle row.
            int screenVisibleDistance = Math.abs((lastVisibleItem - firstVisibleItem) / 2 + middleSelectionIndex - firstVisibleItem);
            if (screenVisibleDistance <= 20 && isFragmentVisible(true)) {
                //指定selection在可视范围指定前N行内
                int position = (firstSelectionIndex + lastSelectionIndex) / 2 - (screenSize) / 2 + 1;
                int finalPosition = position <= middleSelectionIndex ? position : middleSelectionIndex;
                lrcListView.smoothScrollToPositionFromTop(finalPosition, 0, 500);
            } else {
                // Far jumps are instant. Visible rows 10 to 20 and a selection of 25 to 27 give a
                // distance of 21, so the list jumps to row 26 - 5 = 21, kept between 0 and the
                // line count.
                int position = middleSelectionIndex - (lastVisibleItem - firstVisibleItem) / 2;
                int finalPosition;
                if (position < 0) {
                    finalPosition = 0;
                } else {
                    finalPosition = ListUtils.size(lrcLines);
                    if (position <= finalPosition) {
                        finalPosition = position;
                    }
                }
                lrcListView.setSelection(finalPosition);
            }
        }
    }

    private ImageView downloadImageView;
    private TextView loadingTextView;

    /**
     * Swaps the cover for a loading text and animation. The percent uses two decimals in the
     * default locale, so 12.5 shows as 12.50%, and the text is set only while the fragment is
     * added. The spinner is started too.
     */
    public void showDownloadProgress(float progress) {

        Logging.d("BookListenFragment", "正在下载： " + progress);

        coverLayout.setVisibility(View.GONE);
        bookNameView.setVisibility(View.GONE);
        chapterNumberView.setVisibility(View.GONE);
        loadingTextView.setVisibility(View.VISIBLE);
        downloadImageView.setVisibility(View.VISIBLE);

        if (isAdded()) {
            String progressStr = String.format("正在加载%.2f", progress) + "%";
            loadingTextView.setText(progressStr);
        }
        setAnimationDrawable(downloadImageView, R.drawable.download_local_book_animation);
        showLoading();
    }

    /**
     * A new resource is set only when the view has no drawable or a non-animated one, and the
     * animation starts only if it is not running, so repeated progress calls do not restart it.
     */
    private void setAnimationDrawable(ImageView imageView, int id) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable == null) {
                imageView.setImageResource(id);
                drawable = imageView.getDrawable();
            } else if (!(drawable instanceof AnimationDrawable)) {
                imageView.setImageResource(id);
                drawable = imageView.getDrawable();
            }
            if (drawable != null && drawable instanceof AnimationDrawable) {
                AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
                if (!animationDrawable.isRunning()) {
                    animationDrawable.start();
                }
            }
        }
    }

    /**
     * Clears the cover before adding the model's cover again, so only one cover view remains.
     * chapterIndex is treated as 1-based: 3 reads catalog.get(2), and values at or below 0 become
     * 1. The title stays as it was when there is no catalog, it is empty, or the index is at least
     * its size.
     */
    public void restoreCover() {
        coverLayout.setVisibility(View.VISIBLE);
        coverLayout.removeAllViews();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
        if (listenModel != null) {
            View bookCoverView = listenModel.getCoverView();
            bookCoverView.setLayoutParams(layoutParams);
            coverLayout.addView(bookCoverView);
        }
        bookNameView.setVisibility(View.VISIBLE);
        chapterNumberView.setVisibility(View.VISIBLE);
        bookNameView.setText(book == null ? "" : book.getName());
        loadingTextView.setVisibility(View.GONE);
        downloadImageView.setVisibility(View.GONE);
        ICatalog catalog = getCatalog();
        if (catalog == null || ListUtils.isEmpty(catalog.getCatalog()) || chapterIndex >= catalog.size()) {
            return;
        }
        if (chapterIndex <= 0) {
            chapterIndex = 1;
        }
        ICatalogItem item = catalog.get(chapterIndex - 1);
        if (item != null) {
            String chapterName = item.getName();
            chapterNumberView.setText(chapterName);
        }
    }

    public void playFromIntent(Intent intent, Book originalBook, int buyIndex) {
        listenModel.onBookPurchased(intent, originalBook, buyIndex);
    }

    public void showPointReadGuide() {
        // A type-3 book shows nothing until its audio folder exists. Otherwise the guide appears
        // once, through the "key.point.read.guide" flag, after listen_count passes 2 and while no
        // first-listen image is showing. It hides on tap or after 6 seconds.
        if (book != null) {
            int state = PreferenceUtils.getInstance().getInt("listen_count", 0);
            if (book.getType() == 3 && !AudioStorage.getBookDir(book.getBookId()).exists()) {
                return;
            }
            if (BookConfig.getInstance().getBoolean("key.point.read.guide", true) && state > 2
                    && (firstListenGuideImage == null || firstListenGuideImage.getVisibility() == View.GONE)) {
                BookConfig.getInstance().putBooleanAsync("key.point.read.guide", false);
                pointReadGuideView.setVisibility(View.VISIBLE);
                pointReadGuideView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hidePointReadGuide();
                    }
                });
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hidePointReadGuide();
                    }
                }, 6 * 1000);
            } else {
                pointReadGuideView.setVisibility(View.GONE);
            }
        }
    }

    private void hidePointReadGuide() {
        pointReadGuideView.setVisibility(View.GONE);
    }

    @Override
    protected void onFragmentResume(boolean pageJustSelected, boolean isResume) {
        super.onFragmentResume(pageJustSelected, isResume);
        BookSrcInfoBuilder.recordResume(getPagePath(), book, getActivity().getIntent().getExtras());
    }

    @Override
    protected void onFragmentPause() {
        super.onFragmentPause();
        BookSrcInfoBuilder.recordPause(getPagePath(), book);
    }

    private void bindCopyrightTips(View view) {
        copyrightExpiredLayout = (LinearLayout) view.findViewById(R.id.layout_book_copyright_expired_tips);
        copyrightExpiredText = (TextView) view.findViewById(R.id.tv_book_copyright_expired_tips);
        // The banner is shown only for a Book whose tips have not been closed and that has a
        // grant-end message, and never while autoPlayPending is set; closing it is remembered per
        // book id.
        boolean shouldShowCopyrightTips = book instanceof Book && CopyrightTipsHelper.shouldShowTips(book.getBookId()) && StringUtils.isNotBlank(((Book) book).getGrantEndMsg());
        if (shouldShowCopyrightTips && !autoPlayPending) {
            copyrightExpired = true;
            copyrightExpiredLayout.setVisibility(View.VISIBLE);
            copyrightExpiredText.setText(((Book) book).getGrantEndMsg());
        } else {
            copyrightExpired = false;
            copyrightExpiredLayout.setVisibility(View.GONE);
        }
        ImageView closeCopyrightTipsImage = (ImageView) view.findViewById(R.id.close_copyright_tips_image);
        closeCopyrightTipsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CopyrightTipsHelper.markTipsClosed(book.getBookId());
                copyrightExpiredLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Marks the source as the audio catalog, stops playback and clears currentChapter. The new
     * position is written into the book's progress, which must exist, so that createListenModel
     * starts the rebuilt model from it.
     */
    public void jumpToChapter(int chapterIndex, int chapterOffset) {
        if (hostActivity != null && book != null) {
            from = "from_book_audio_catalog";
            playState = PlayerService.getPlayState();
            PlayerService.stopPlayback();
            currentChapter = null;
            this.chapterIndex = chapterIndex;
            this.chapterOffset = chapterOffset;
            IBookProgress progress = book.getProgress();
            progress.setLastReadChapterIndex(chapterIndex);
            progress.setLastReadChapterOffset(chapterOffset);
            progress.setLastReadTime(DateTimeUtil.getServerTime());
            book.setProgress(progress);
            initListenModel();
        }
    }

    /**
     * The drawer stays locked closed so a swipe cannot open it, and is unlocked only while open so
     * it can be swiped shut. Web books, or a missing book, get no listener and no catalog, which
     * leaves catalogContainer null.
     */
    private void initDrawer() {
        View view = getView();
        if (view == null) return;

        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        if (book == null || book instanceof WebBook) {
            return;
        }

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (catalogFragment != null) {
                    catalogFragment.refreshCatalog();
                }
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        catalogContainer = (FrameLayout) view.findViewById(R.id.fragment_catalog);
        reloadCatalog();
    }

    /**
     * Any existing catalog is removed before a new one is added. commitAllowingStateLoss lets a
     * book change after the state is saved still swap the catalog.
     */
    private void reloadCatalog() {
        if (catalogFragment != null) {
            getChildFragmentManager().beginTransaction().remove(catalogFragment).commitAllowingStateLoss();
            catalogFragment = null;
        }
        catalogFragment = createCatalogFragment();
        if (catalogFragment != null) {
            getChildFragmentManager().beginTransaction().add(R.id.fragment_catalog, catalogFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Writes the book into the activity's own intent before handing it to a factory, so that
     * intent keeps this book afterwards. Types 1 and 2 use the page catalog and types 3 and 4 the
     * second catalog; any other type gets no catalog. A selection jumps to the chapter and closes
     * the drawer.
     */
    private CatalogFragment createCatalogFragment() {
        if (book == null) return null;
        CatalogFragment fragment = null;
        int bookType = book.getType();
        Intent intent = getActivity().getIntent();
        intent.putExtra("book", book);
        if (bookType == 2 || bookType == 1) {
            fragment = CatalogPageFactory.newInstance(intent, new CatalogSelectListener() {
                @Override
                public void onChapterSelected(int chapterIndex, int chapterOffset) {
                    jumpToChapter(chapterIndex, chapterOffset);
                    drawerLayout.closeDrawers();
                }
            });
        } else if (bookType == 3 || bookType == 4) {
            fragment = CatalogFactory.newInstance(intent, false, new CatalogSelectListener() {
                @Override
                public void onChapterSelected(int chapterIndex, int chapterOffset) {
                    jumpToChapter(chapterIndex, chapterOffset);
                    drawerLayout.closeDrawers();
                }
            });
        }
        return fragment;
    }

    @Override
    public boolean handleBackEvent() {
        // Consumes the back press only to close an open catalog drawer; otherwise the host handles
        // it.
        if (drawerLayout != null && catalogContainer != null && drawerLayout.isDrawerOpen(catalogContainer)) {
            drawerLayout.closeDrawer(catalogContainer, true);
            return true;
        }
        return false;
    }
}
