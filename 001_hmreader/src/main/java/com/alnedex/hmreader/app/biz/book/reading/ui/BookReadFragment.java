package com.alnedex.hmreader.app.biz.book.reading.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.iflytek.lab.bean.Boolean3;
import com.iflytek.lab.bean.IntPair;
import com.iflytek.lab.bean.Pair;
import com.iflytek.lab.dialog.AlertDialog;
import com.iflytek.lab.statusbar.ImmersiveStatusBar;
import com.iflytek.lab.statusbar.ImmersiveTools;
import com.iflytek.lab.util.BrightnessUtils;
import com.iflytek.lab.util.CommonExecutor;
import com.iflytek.lab.util.CommonUtils;
import com.iflytek.lab.util.DateTimeUtil;
import com.iflytek.lab.util.FileUtils;
import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.NumberUtils;
import com.iflytek.lab.util.PreferenceUtils;
import com.iflytek.lab.util.ScreenCompat;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.util.TalkBackUtil;
import com.iflytek.lab.util.ViewUtils;
import com.iflytek.lab.widget.BatteryView;
import com.iflytek.lab.widget.bookview.BookView;
import com.iflytek.lab.util.rx.RxUtils;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.BookProgress;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.IBookProgress;
import com.alnedex.hmreader.app.bean.ICatalog;
import com.alnedex.hmreader.app.bean.ICatalogItem;
import com.alnedex.hmreader.app.bean.IChapter;
import com.alnedex.hmreader.app.bean.LocalBook;
import com.alnedex.hmreader.app.bean.TextCatalog;
import com.alnedex.hmreader.app.bean.WebBook;
import com.alnedex.hmreader.app.bean.WebChapterInfo;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.book.anchor.bean.VirtualResult;
import com.alnedex.hmreader.app.biz.book.bean.BookInfo;
import com.alnedex.hmreader.app.biz.book.catalog.ui.CatalogFragment;
import com.alnedex.hmreader.app.biz.book.catalog.ui.CatalogListHelper;
import com.alnedex.hmreader.app.biz.book.catalog.ui.TextCatalogAndBookmarkActivity;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.CatalogRepository;
import com.alnedex.hmreader.app.biz.book.reading.ui.widget.CatalogPanel;
import com.alnedex.hmreader.app.biz.book.tips.CopyrightTipsHelper;
import com.alnedex.hmreader.app.biz.book.domain.BookRecommendation;
import com.alnedex.hmreader.app.biz.book.domain.Font;
import com.alnedex.hmreader.app.biz.book.domain.LocalChapter;
import com.alnedex.hmreader.app.biz.book.domain.ReadBackground;
import com.alnedex.hmreader.app.biz.book.domain.TextChapter;
import com.alnedex.hmreader.app.biz.book.domain.WebChapter;
import com.alnedex.hmreader.app.biz.book.reading.presenter.CatalogPresenter;
import com.alnedex.hmreader.app.biz.book.reading.presenter.RecommendPresenter;
import com.alnedex.hmreader.app.biz.book.reading.service.PlaybackOffsetHelper;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayQueue;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayerService;
import com.alnedex.hmreader.app.biz.book.reading.service.TtsPlaybackSource;
import com.alnedex.hmreader.app.biz.book.reading.ui.buy.BookBuyLauncher;
import com.alnedex.hmreader.app.biz.book.reading.ui.shelf.AddToShelfDialogHelper;
import com.alnedex.hmreader.app.biz.book.reading.ui.component.BookmarkHelper;
import com.alnedex.hmreader.app.biz.book.reading.ui.component.BuyRequest;
import com.alnedex.hmreader.app.biz.book.reading.ui.shelf.ReadBookView;
import com.alnedex.hmreader.app.biz.book.reading.ui.shelf.ReadOverlay;
import com.alnedex.hmreader.app.biz.book.reading.ui.component.ReadStateGuard;
import com.alnedex.hmreader.app.biz.book.readstat.BookReadStat;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.config.BookConfigStore;
import com.alnedex.hmreader.app.biz.config.ReadConfig;
import com.alnedex.hmreader.app.biz.converter.bookview.listener.ReaderPageListener;
import com.alnedex.hmreader.app.biz.converter.bookview.epub.BookChapterModel;
import com.alnedex.hmreader.app.biz.converter.bookview.epub.BookReadModel;
import com.alnedex.hmreader.app.biz.converter.bookview.model.ChapterRenderer;
import com.alnedex.hmreader.app.biz.converter.bookview.epub.EPubBookChapterModel;
import com.alnedex.hmreader.app.biz.converter.bookview.model.ReadModelListener;
import com.alnedex.hmreader.app.biz.converter.bookview.epub.WebBookReadModel;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.HMRenderer;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.BookPageRenderer;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.TimeBatteryHelper;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.page.TextPageRenderer;
import com.alnedex.hmreader.app.biz.nightmode.NightModeManager;
import com.alnedex.hmreader.app.biz.shelf.ShelfManager;
import com.alnedex.hmreader.app.biz.shelf.statistics.ShelfAddTracker;
import com.alnedex.hmreader.app.biz.update.UpdateManager;
import com.alnedex.hmreader.app.biz.user.bundle.UserBundleFactory;
import com.alnedex.hmreader.app.biz.user.domain.EpubChargeInfo;
import com.alnedex.hmreader.app.biz.user.pay.callback.PayResultListener;
import com.alnedex.hmreader.app.biz.user.userinfo.report.book.UnpublishedBookReporter;
import com.alnedex.hmreader.app.biz.user.vip.VipPriceCalculator;
import com.alnedex.hmreader.common.session.ReadSessionManager;
import com.alnedex.hmreader.common.storage.AudioStorage;
import com.alnedex.hmreader.common.util.ExceptionHandler;
import com.alnedex.hmreader.common.util.PageStatistics;
import com.alnedex.hmreader.common.widget.ReadMenuView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

/**
 * 翻页模式阅读器
 */
public class BookReadFragment extends BaseReadingFragment implements TimeBatteryHelper.TimeBatteryListener {
    /**
     * Offset inside the current chapter. It comes from the "chapter.offset" argument, from
     * applyBookInfo (bookInfo.pageStart) or from updateProgress, and is passed to the model's jump
     * and visibility calls.
     */
    private int chapterOffset = 0;
    /**
     * Current chapter index. onViewCreated replaces it with the saved progress index, or with 1,
     * when TextChapter.isValidChapterIndex rejects it. Type 5 books never read it from the
     * arguments, so they always go through that fallback.
     */
    private int chapterIndex;
    /**
     * Static flag shared by every instance of this fragment. The shown code sets it to true in
     * both onResume and onPause and never resets it here.
     */
    public static boolean sReadActive = false;
    private IBook book;                          //当前书籍
    /**
     * Start chapter for the web read model. It is set from the "chapter" argument for type 5
     * books, or by applyBookInfo just before a WebBookReadModel is rebuilt, because
     * createReadModel passes it to that constructor.
     */
    private WebChapter webChapter;

    /**
     * Host callback installed by setReaderCallback and null until then. openAudioPage,
     * onThemeSelected, showLastWebChapter and onWebMode check it for null before calling it.
     */
    private ReaderCallback callback;
    private View headerLayout;          //顶部状态栏
    private TextView chapterNameView;   //标题view
    private TextView protocolTipView;    //协议来源提示
    private View footerLayout;          //底部状态栏
    private TextView currentTimeView;   //当前系统时间
    private BatteryView batteryView;      //当前电量值
    /**
     * Footer text that shows reading progress. setChapterTitle fills it, and applyTheme colours
     * it.
     */
    private TextView progressView;      //百分比
    private ImageView audioImage;       //听书图标
    private View bookmarkView;          //阅读时的书签
    SimpleDraweeView coverImage; //封面

    //recommend
    private BookRecommendation recommendation;
    /**
     * Created on first use by getRecommendPresenter and detached in onDestroy. The recommendation
     * field above caches its last result; applyBookInfo clears that cache so a switched book loads
     * its own recommendation.
     */
    private RecommendPresenter recommendPresenter;


    //overlay
    private ReadOverlay overlay = new ReadOverlay();
    //Animation
    Animation outAnimation, inAnimation;

    /**
     * The reading menu. initViews sets it to GONE, and showMenu adds it back to rootLayout
     * whenever it has no parent.
     */
    ReadMenuView menuView;
    ViewGroup rootLayout;
    /**
     * Page view built over the fragment's root view in initViews. It must exist before
     * createReadModel, because each model constructor receives it.
     */
    ReadBookView bookView;                        //书籍view
    View progressLayout;
    public String tag;
    /**
     * Time of the last accepted previousPage or nextPage call, used for a 300 ms debounce.
     */
    private long lastToggleTime = 0L;

    /**
     * The active read model, built by createReadModel from the book type. applyBookInfo may
     * release it and build a new one; onDestroy releases it.
     */
    private BookReadModel readModel;

    /**
     * True after onCreateView or onPlayerReady, false after onFragmentHide.
     * onMenuVisibilityChanged changes the status bar only while it is true.
     */
    private boolean readVisible = false;
    /**
     * Set from the result of openRecommendation so the recommendation page opens at most once;
     * onResume clears it.
     */
    private boolean recommendShown = false; //是否显示了推荐页

    /**
     * Filled in on a background thread from onCreateView, so it reads false until that task ends.
     * While it is true, the code skips each call that hides the menu, and handleBackEvent does not
     * close the menu.
     */
    private boolean talkBackOn = false;

    public boolean copyrightExpired = false; //版权是否过期

    /**
     * Read only by initCopyrightTips. It must therefore be set before onViewCreated runs; setting
     * it later does not change the banner.
     */
    public boolean listenMode = false;

    public void setListenMode(boolean listenMode) {
        this.listenMode = listenMode;
    }

    //copyrightView
    private LinearLayout copyrightLayout;
    private TextView copyrightTips;

    //catalog
    private DrawerLayout drawerLayout;
    /**
     * Stays null until setupCatalogDrawer runs. onCatalogClick uses null as the sign to build the
     * drawer lazily.
     */
    private FrameLayout catalogContainer;
    /**
     * Child fragment inside the drawer. loadCatalog replaces it; bookmark changes ask it to
     * refresh its bookmark list.
     */
    private CatalogFragment catalogFragment;

    //vip过期提示
    private LinearLayout vipExpiredLayout;
    private TextView vipExpiredTips;

    /**
     * Taken from the "type" argument. It is 0 when the bundle passed to newInstance has no such
     * key.
     */
    int readType;

    //内容检索
    private View grepLayout;
    /**
     * Buttons of the in-book search bar. Their click handlers are installed in initGrepViews.
     * handleBackEvent reads the visibility of grepLayout, so initViews must have run first.
     */
    private View grepPrevView;
    private View grepShowView;
    private View grepNextView;

    /**
     * Created and started in onViewCreated only when a book is present; onDestroy stops it and
     * sets it to null. onTimeBatteryChanged returns early while it is null.
     */
    private TimeBatteryHelper timeBattery;

    /**
     * Receiver for the five local actions added in registerReceiver2. onDestroy unregisters it and
     * sets it to null, so unregistering happens at most once.
     */
    private LocalBroadcastReceiver localReceiver;
    private final IntentFilter actionFilter = new IntentFilter();

    /**
     * Stored by setReaderListener. The interface declares no methods.
     */
    private ReaderListener readerListener;

    interface ReaderListener {
    }

    /**
     * Builds the fragment for a chapter-based book. The extras of the given bundle are copied and
     * then the keys "book", "chapter.index" and "chapter.offset" are added; onViewCreated reads
     * them back. Other keys from the bundle, such as "type", pass through unchanged.
     */
    public static BookReadFragment newInstance(IBook book, int chapterIndex, int chapterOffset, Bundle bundle) {
        BookReadFragment fragment = new BookReadFragment();
        Bundle args = new Bundle(bundle);
        args.putSerializable("book", book);
        args.putInt("chapter.index", chapterIndex);
        args.putInt("chapter.offset", chapterOffset);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the fragment for a web book. It stores a chapter object instead of an index and
     * offset; onViewCreated reads "chapter" only when the book's getType() returns 5.
     */
    public static BookReadFragment newInstance(WebBook book, WebChapter webChapter, Bundle bundle) {
        BookReadFragment fragment = new BookReadFragment();
        Bundle args = new Bundle(bundle);
        args.putSerializable("book", book);
        args.putSerializable("chapter", webChapter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reading settings are refreshed first, because initViews and applyTheme read them through
        // ReadConfig.
        ReadConfig.getInstance().refresh();
        Bundle args = getArguments();
        book = (IBook) args.getSerializable("book");
        // With no book, the method only logs. No views are wired, no receiver or player listener
        // is registered, and no timer is started.
        if (null == book) {
            Logging.e("reader_dev", "书籍为null");
        } else {
            if (5 == book.getType()) {
                webChapter = (WebChapter) args.getSerializable("chapter");
            } else {
                chapterIndex = args.getInt("chapter.index");
                chapterOffset = args.getInt("chapter.offset");
            }
            readType = args.getInt("type");
            // Registered here and unregistered in onDestroy. It lets the player ask this fragment
            // whether listening may resume from the reading position.
            ReadStateGuard.register(playerListener);
            // 注册广播监听
            registerReceiver2();

            // Fallback chain: argument index, then the last read index from the saved progress,
            // then chapter 1 if neither passes the validity check.
            if (!TextChapter.isValidChapterIndex(chapterIndex)) {
                chapterIndex = book.getProgress().getLastReadChapterIndex();
                if (!TextChapter.isValidChapterIndex(chapterIndex)) {
                    chapterIndex = 1;
                }
            }

            // initViews has to come first: syncPlayerPosition may call the EPub model, and
            // showMenu uses menuView and readModel.
            initViews(view);
            // Replay type 0 with shift set: a playing player is restarted only when it is on a
            // different chapter from the one just opened.
            syncPlayerPosition(0, true);
            // Opens the menu at start without animation. showMenu does nothing while the page view
            // reports a non-zero view state.
            showMenu(true, false);
            applyTheme();
            updateCatalogEnabled();
            updateProtocolTip();

            // The report runs on a background executor, so it never blocks view setup.
            CommonExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    UnpublishedBookReporter reporter = new UnpublishedBookReporter();
                    reporter.report(book);
                }
            });

            //初始化电量，时间
            timeBattery = new TimeBatteryHelper(this);
            // From here on, updates arrive in onTimeBatteryChanged.
            timeBattery.start();
        }
    }

    //当前章节刷新RenderFlag
    private void refreshReader(int errorCode) {

        // Runs on the "action.error" broadcast. It asks the model to run its chapter-ready step
        // again, then redraws the status area of the page view.
        readModel.onChapterReady();
        bookView.refreshStatus();
    }

    /**
     * Lets the model restore its state, then reads its (hasPrev, hasNext) pair and enables the
     * menu's previous and next buttons from it. It is used after a next-chapter action and when
     * listening stops.
     */
    private void refreshMenu() {
        readModel.onRestoreState();
        Pair<Boolean, Boolean> stateFlags = readModel.getStateFlags();
        menuView.setPrevNextEnabled(stateFlags.first, stateFlags.second);
    }

    /**
     * Null-safe, so callers may use it before initViews or after the menu is gone.
     */
    public void setMenuState(boolean hasPrev, boolean hasNext) {
        if (menuView != null) {
            menuView.setPrevNextEnabled(hasPrev, hasNext);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_read, container, false);
        readVisible = true;
        // The TalkBack check runs off the main thread. Until it finishes, talkBackOn keeps its
        // default of false.
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                talkBackOn = TalkBackUtil.isTalkBackOn(getContext());
            }
        });

        return view;
    }

    /**
     * Finds every view, builds the page view and the read model, and installs the listeners. Its
     * order matters: the model needs bookView, initOverlay and applyFont need the model, and
     * initVipExpiredTips reads the visibility set by initCopyrightTips.
     */
    private void initViews(final View view) {
        headerLayout = view.findViewById(R.id.book_header_layout);
        chapterNameView = view.findViewById(R.id.book_chapter_name);
        protocolTipView = view.findViewById(R.id.web_protocol_tip);
        bookmarkView = view.findViewById(R.id.book_mark_view);
        protocolTipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The protocol tip does something only for the web model; any other model ignores
                // the click.
                if (readModel != null && (readModel instanceof WebBookReadModel)) {
                    IChapter chapter = null;
                    ((WebBookReadModel) readModel).onProtocolClick(null);
                }
            }
        });

        footerLayout = view.findViewById(R.id.book_footer_layout);
        currentTimeView = view.findViewById(R.id.current_time);
        batteryView = view.findViewById(R.id.current_battery);
        progressView = view.findViewById(R.id.read_progress);
        audioImage = view.findViewById(R.id.audio_image);
        audioImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAudioPage();
            }
        });

        //初始化动画
        outAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.out_of_left);
        inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.in_from_right);

        menuView = view.findViewById(R.id.read_menu);
        rootLayout = view.findViewById(R.id.root);

        bookView = new ReadBookView(this, view);
        // When flipping stops (state 0 and not flipping) and onPlayerStateChanged deferred a
        // flip-mode restore, the configured flip mode is applied now. pendingFlipRestore is not
        // cleared here; only onPlayerStateChanged sets it to false.
        bookView.addPageFlipListener(new BookView.IOnPageFlipStateChangedListener() {
            @Override
            public void onPageFlipStateChanged(int state, boolean isFlipping) {
                if (state == 0) {
                    if (!isFlipping) {
                        if (pendingFlipRestore) {
                            setFlipMode(ReadConfig.getFlipMode());
                        }
                    }
                }
            }
        });
        // Reads the readModel field at the time the event fires. After applyBookInfo swaps the
        // model, the new one is the one prepared.
        bookView.addPreparedListener(new BookView.IOnBookViewPreparedListener() {
            @Override
            public void onBookViewPrepared() {
                readModel.prepare();
            }
        });
        bookView.setPageListener(new ReaderPageListener(getContext()));
        bookView.addPopupMenuListener(new BookView.IOnPopupMenuListener() {
            @Override
            public void onPopupBookViewMenu() {
                showMenu(true, true);
            }
        });
        // Direction 1 asks for the next chapter and 2 for the previous one; any other value is
        // ignored.
        bookView.addForceMoveListener(new BookView.IOnForceMoveListener() {
            @Override
            public void onForceMove(int direction) {
                if (direction == 1) {
                    forceMoveChapter(true);
                } else if (direction == 2) {
                    forceMoveChapter(false);
                }
            }
        });

        readModel = createReadModel();
        bookView.setReadModel(readModel);

        // Must follow model creation, because it installs a callback on readModel.
        initOverlay();

        progressLayout = view.findViewById(R.id.progressBarLayout);

        //版权过期提示初始化
        initCopyrightTips(view);
        //vip过期提示初始化
        initVipExpiredTips(view);
        //关闭vip过期提示
        initCloseVipTips(view);


        // The menu starts hidden; onViewCreated then calls showMenu(true, false) to attach and
        // show it.
        menuView.setVisibility(View.GONE);
        refreshState();
        initConfigIfNeeded();

        // Marks read mode as the current choice before the reading session starts.
        BookReadListenActivity.saveReadOrListen(true);

        ReadSessionManager.getInstance().start();

        menuView.setBook(book);
        // The menu gets chapter info from the web chapter argument when present, otherwise from
        // the web book's saved progress. Other book kinds get none here; onChapterInfoChanged
        // supplies it later.
        if (null != webChapter) {
            menuView.setChapterInfo(webChapter.getChapterInfo());
        } else if (book instanceof WebBook) {
            WebChapterInfo chapterInfo = WebChapterInfo.generateFromBookProgress(book.getProgress());
            menuView.setChapterInfo(chapterInfo);
        }
        menuView.setOnFontChangedListener(new FontDialog.FontChangeListener() {
            @Override
            public void onFontChanged(String fontName, Font font) {
                applyFont(fontName, font);
            }
        });
        menuView.setReadMenuViewInterface(menuListener);
        menuView.refreshBrightness();

        // If audio is already playing when the reader opens, the model is told its page is not
        // visible.
        PlayerService player = HMApp.getPlayer();
        if (null != player && player.isPlaying()) {
            readModel.onVisibilityChanged(false);
        }

        // Callbacks from the model back into the fragment: purchase requests, opening the audio
        // page, progress that moved while paused, and chapter info changes.
        readModel.setPageLoader(new ReadModelListener() {
            @Override
            @SuppressLint("CheckResult")
            public void onChapterNeedBuy(BookReadModel readModel, IChapter chapter, EpubChargeInfo chargeInfo, int status, final PayResultListener payResultListener) {
                // A purchase request is handled only while the fragment is attached and the
                // request comes from the current model. Otherwise the pay listener is cancelled at
                // once.
                if (BookReadFragment.this.isAdded() && BookReadFragment.this.readModel == readModel) {
                    if (book instanceof Book) {
                        Book book = (Book) BookReadFragment.this.book;
                        HMBaseActivity activity = (HMBaseActivity) getActivity();
                        if (HMBaseActivity.checkActivity(activity)) {
                            BuyRequest buyRequest = new BuyRequest(BookReadFragment.this.book, payResultListener);
                            Bundle bundle = UserBundleFactory.createBundle(activity, "4");
                            if (book.isEpubBook()) {
                                BookBuyLauncher.launch(activity, book, chargeInfo, buyRequest, bundle);
                            } else {
                                // Non-EPub books: the chapter model may supply a pending renderer
                                // for the given status, and then the purchase uses it. Without
                                // one, the chapter itself is cast to TextChapter and used.
                                ChapterRenderer pendingRenderer = null;
                                if (readModel instanceof BookChapterModel) {
                                    pendingRenderer = ((BookChapterModel) readModel).getPendingRenderer(status);
                                }
                                if (pendingRenderer == null) {
                                    BookBuyLauncher.launch(activity, book, (TextChapter) chapter, buyRequest, bundle);
                                } else {
                                    BookBuyLauncher.launch(activity, book, pendingRenderer, buyRequest, bundle);
                                }
                            }
                        }
                    }
                } else {
                    payResultListener.onCancelled();
                }
            }

            @Override
            public void onOpenAudioPage() {
                BookReadFragment.this.openAudioPage();
            }

            @Override
            public void onChapterChanged(ICatalogItem oldCatalogItem, int oldOffset, ICatalogItem newCatalogItem, int newOffset, boolean overflow) {
                // Overflow sets the flag that canListenFromProgress reads to restart listening
                // from the new reading position.
                if (overflow) {
                    Logging.d("reader_dev", "暂停后进度发生变化");
                    progressChangedWhilePaused = true;
                }
            }

            @Override
            public void onChapterInfoChanged(ICatalogItem catalogItem, ICatalogItem otherCatalogItem) {
                menuView.setChapterInfo(catalogItem);
            }
        });

        // Applies the stored flip mode and font. A null Font tells the model to resolve it from
        // the name.
        setFlipMode(ReadConfig.getFlipMode());
        applyFont(ReadConfig.getFontName(), null);
        coverImage = view.findViewById(R.id.image);
        updatePublishState();

        //侧滑目录初始化
        drawerLayout = view.findViewById(R.id.drawer_layout);
        // The drawer is locked closed so it cannot be swiped open. onCatalogClick opens it in
        // code, and the drawer listener locks it again on close.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        //书内查找
        initGrepViews(view);
    }

    /**
     * Only web books show the protocol tip; every other book hides it.
     */
    private void updateProtocolTip() {
        if (book instanceof WebBook) {
            protocolTipView.setVisibility(View.VISIBLE);
        } else {
            protocolTipView.setVisibility(View.GONE);
        }
    }

    /**
     * Web books get a catalog entry only when their catalog URL is not blank; every other book
     * always gets one.
     */
    private void updateCatalogEnabled() {
        if (book instanceof WebBook) {
            if (StringUtils.isBlank(((WebBook) book).getCatalogUrl())) {
                menuView.setCatalogViewEnabled(false);
            } else {
                menuView.setCatalogViewEnabled(true);
            }
        } else {
            menuView.setCatalogViewEnabled(true);
        }
    }

    /**
     * Brings a playing player in line with the reading position; it does nothing when the player
     * is absent or idle. replayType 0 compares positions, 1 and 2 always stop and restart, and any
     * other value does nothing. shift only affects local and text chapters: true restarts only on
     * a chapter mismatch, false always restarts.
     */
    private void syncPlayerPosition(int replayType, boolean shift) {
        PlayerService player = HMApp.getPlayer();
        if (null != player && player.isPlaying()) {
            switch (replayType) {
                case 0:
                    // Types 3 and 4 with a TTS source and an EPub model: the reader jumps to its
                    // own index and offset when the source index plus one differs from
                    // chapterIndex. Example: source index 4 and chapterIndex 5 match, so nothing
                    // happens; source index 4 and chapterIndex 7 jump the reader. The player is
                    // not restarted on this path.
                    if (NumberUtils.isIn(book.getType(), 4, 3)) {
                        PlayQueue playQueue = player.getPlayQueue();
                        if (TtsPlaybackSource.isSource(playQueue) && EPubBookChapterModel.isEPubModel(readModel)) {
                            TtsPlaybackSource playbackSource = (TtsPlaybackSource) playQueue;
                            if ((playbackSource.getChapterIndex() + 1) != this.chapterIndex) {
                                ((EPubBookChapterModel) readModel).jumpToOffset(this.chapterIndex, this.chapterOffset);
                            }
                        }
                        // This break is reached for all type 3 and 4 books, even when the source
                        // or model check fails, so those books never get to the chapter checks
                        // below.
                        break;
                    }
                    IChapter iChapter = player.getCurrentChapter();
                    if (iChapter instanceof LocalChapter || iChapter instanceof TextChapter) {
                        if (shift) {
                            // The chapter index is stored as a string and parsed here; a
                            // non-numeric value makes Integer.parseInt throw
                            // NumberFormatException.
                            if (Integer.parseInt(iChapter.getChapterInfo().getChapterIndex()) != this.chapterIndex) {
                                player.stop();
                                player.play(replayType);
                            }
                        } else {
                            player.stop();
                            player.play(replayType);
                        }
                    } else if (iChapter instanceof WebChapter) {
                        // Web chapters: the player restarts only when the URL of the chapter being
                        // played is known and differs from the URL in the book's progress. A null
                        // URL on either side leaves it playing.
                        WebChapter webChapter = (WebChapter) iChapter;
                        String url = null;
                        if (null != webChapter.getChapterInfo()) {
                            url = ((WebChapterInfo) webChapter.getChapterInfo()).url;
                            Logging.d("reader_dev", "当前正在听的章节URL：" + url);
                        }
                        if (this.book instanceof WebBook) {
                            IBookProgress bookProgress = this.book.getProgress();
                            if (null != bookProgress) {
                                String readUrl = bookProgress.getUrl();
                                Logging.d("reader_dev", "当前正在读的章节URL：" + readUrl);
                                if (null != url && !url.equals(readUrl)) {
                                    player.stop();
                                    player.play(replayType);
                                }
                            }
                        }
                    }
                    break;
                case 1:
                    player.stop();
                    player.play(replayType);
                    break;
                case 2:
                    player.stop();
                    player.play(replayType);
                    break;
            }
        }
    }


    /**
     * All five actions go through the app-local LocalBroadcastManager, so only broadcasts sent
     * inside this process reach the receiver.
     */
    private void registerReceiver2() {
        actionFilter.addAction("com.alnedex.hmread.CHANGE_FLIP_MODE");    //通知翻页模式变化即调用
        actionFilter.addAction("com.alnedex.hmread.MORE_MENU");           //点击更多按钮后即调用
        actionFilter.addAction("com.alnedex.hmread.ADD_BOOKMARK");        //点击添加书签后调用
        actionFilter.addAction("com.alnedex.hmread.DELETE_BOOKMARK");     //点击移除书签后调用
        actionFilter.addAction("action.error");                         //当前阅读章节出错
        localReceiver = new LocalBroadcastReceiver();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(localReceiver, actionFilter);
    }

    /**
     * Dispatches each registered action; intents without an action are dropped.
     */
    public class LocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            if ("com.alnedex.hmread.MORE_MENU".equals(action)) {         //更多功能
                if (book != null) {
                    BookReadStat.reportMoreClick(book);
                }
                // The menu is hidden before the model opens its search dialog, unless TalkBack is
                // on.
                if (!talkBackOn) {
                    menuView.hide();
                }
                readModel.showSearchDialog((Fragment) BookReadFragment.this);

            } else if ("com.alnedex.hmread.CHANGE_FLIP_MODE".equals(action)) {
                // Missing extras fall back to an empty bundle, so flip_mode reads as 0.
                Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
                int flipMode = bundle.getInt("flip_mode");
                applyFlipMode(flipMode);
            } else if ("com.alnedex.hmread.ADD_BOOKMARK".equals(action)) {
                BookmarkHelper.add(readModel, null);
            } else if ("com.alnedex.hmread.DELETE_BOOKMARK".equals(action)) {
                BookmarkHelper.remove(readModel, null);
            } else if ("action.error".equals(action)) {
                Bundle bundle = intent.getExtras();
                // The error code is -1 when the intent carries no extras.
                int errorCode = bundle != null ? bundle.getInt("error.code") : -1;
                refreshReader(errorCode);

                if (bookView != null) {
                    // After a chapter error, flip mode 4 is applied again. setFlipMode may then
                    // swap in the last flip mode, depending on play state.
                    int flipMode = ReadConfig.getFlipMode();
                    if (flipMode == 4) {
                        setFlipMode(flipMode);
                    }
                }
            }
        }
    }

    /**
     * Teardown order: receiver, player listener, timer, keep-screen-on flag, presenter, read
     * model, then super. clearKeepScreenOn and getContext need the fragment to still be attached,
     * so both run before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        // 注销广播监听
        if (null != localReceiver) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(localReceiver);
            localReceiver = null;
        }

        ReadStateGuard.unregister(playerListener);

        if (null != timeBattery) {
            timeBattery.stop();
            timeBattery = null;
        }
        clearKeepScreenOn();
        if (recommendPresenter != null) {
            recommendPresenter.detachView();
        }
        if (readModel != null) {
            readModel.release();
        }
        super.onDestroy();
        BookReadListenActivity.clearReadListenMemory();
    }

    //进入听书模式
    private void openAudioPage() {
        // Does nothing without a host callback. getBookInfo also writes the current position into
        // the book's progress unless the play state is 3 or 4.
        if (callback != null) {
            BookInfo bookInfo = getBookInfo();
            callback.onListenEntered(bookInfo, "from_read_bottom");
            BookReadStat.reportListenButtonClick(getPagePath(), bookInfo.book, PlayerService.isListening());
        }
    }

    /**
     * With a mode other than 4 it is applied as is. For mode 4 while the play state is 3 or 4, the
     * last flip mode is used instead. Example: config 4 and state 3 apply getLastFlipMode();
     * config 4 and state 0 apply 4. Every call ends by updating the header and footer.
     */
    public void setFlipMode(int flipMode) {
        if (null != bookView) {
            if (flipMode != 4) {
                bookView.setFlipMode(flipMode);
            } else {
                int playState = PlayerService.getPlayState();
                if (NumberUtils.isIn(playState, 3, 4)) {
                    flipMode = ReadConfig.getLastFlipMode();
                }
                bookView.setFlipMode(flipMode);
            }

            updateNotchPadding();
        }
    }

    /**
     * Header and footer are visible only in flip mode 4. In that mode, a portrait screen with a
     * notch found by either vendor-specific check gets the notch height as the header's top
     * margin; landscape or no notch gives 0.
     */
    private void updateNotchPadding() {
        if (null == headerLayout || null == footerLayout) {
            return;
        }
        if (bookView.getFlipMode() != 4) {
            headerLayout.setVisibility(View.GONE);
            footerLayout.setVisibility(View.GONE);
            return;
        }

        headerLayout.setVisibility(View.VISIBLE);
        footerLayout.setVisibility(View.VISIBLE);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) headerLayout.getLayoutParams();

        Context context = getContext();
        if (null == context) {
            return;
        }

        // Visibility is set before the context check, so when the context is null the bars show
        // but the margin keeps its old value.
        int notchPadding = 0;
        if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            if (ScreenCompat.hasNotchInScreenForHuawei(context)) {
                // 华为刘海屏
                notchPadding = ScreenCompat.getNotchHeightForHuawei(context);
            } else if (ScreenCompat.hasNotchOppo(context) == Boolean3.TRUE) {
                // OPPO刘海屏
                IntPair notchSize = ScreenCompat.getNotchSizeOppo(context);
                if (null != notchSize) {
                    notchPadding = notchSize.second;
                }
            }
        }

        layoutParams.topMargin = notchPadding;
        headerLayout.setLayoutParams(layoutParams);
    }


    /**
     * Does nothing when no read background is set. Otherwise the footer icon and four text colours
     * follow the background. The "yellow" branch applies drawable resources; every other case
     * paints header and footer with the background's colour.
     */
    private void applyTheme() {
        ReadBackground background = ReadConfig.getReadBackground();
        if (null != background) {
            int footerIcon = HMRenderer.getFooterDrawableId(background.getName());
            audioImage.setImageResource(footerIcon);

            int fontColor = background.getTextColor();
            currentTimeView.setTextColor(fontColor);
            progressView.setTextColor(fontColor);
            chapterNameView.setTextColor(fontColor);
            protocolTipView.setTextColor(fontColor);
            if (background.getName() == "yellow") {
                headerLayout.setBackgroundResource(R.drawable.bg_read_yellow_header);
                footerLayout.setBackgroundResource(R.drawable.bg_read_yellow_footer);
            } else {
                int bgColor = background.getBackground().getColor();
                headerLayout.setBackgroundColor(bgColor);
                footerLayout.setBackgroundColor(bgColor);
            }
        }
    }

    /**
     * Implemented by the host screen to switch to web mode, enter listening, decide on exit, and
     * react to the last web chapter.
     */
    public interface ReaderCallback {

        void onWebChapterSelected(WebBook webBook, String url);

        void onListenEntered(BookInfo bookInfo, String button);

        /**
         * In onReaderModeBack the activity finishes only when this returns false.
         */
        boolean canExit();

        void onLastWebChapter(WebBook webBook, String url);
    }

    /**
     * May be called at any time; each use of the callback reads the field afresh.
     */
    public void setReaderCallback(ReaderCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Only re-applies the publish-state limits to the menu, and only once the menu exists.
     */
    public void refreshState() {
        if (menuView != null) {
            updatePublishState();
        }
    }

    /**
     * Points the reader at a new book or position. It returns early if the book info, current book
     * or model is missing. The model is kept when its class fits the new book type and replaced
     * otherwise. The menu, protocol tip and catalog entry are refreshed for the new book.
     */
    public void applyBookInfo(final BookInfo bookInfo, boolean sync) {
        if (bookInfo == null || book == null || readModel == null) return;

        IBook oldBook = book;
        book = bookInfo.book;
        updateProtocolTip();
        boolean bookSwitch = false;
        // bookSwitch is computed from the book IDs; the method does not read it later.
        if (!TextUtils.equals(oldBook.getBookId(), book.getBookId())) {
            bookSwitch = true;
        }
        boolean changedBook = !oldBook.equals(book);
        chapterIndex = bookInfo.chapterIndex;
        // The player is synced only when the book is unchanged. sync true passes shift false,
        // which makes a playing local or text chapter restart.
        if (!changedBook) {
            syncPlayerPosition(0, !sync);
        }
        // chapterIndex is updated before syncPlayerPosition but chapterOffset only after it, so an
        // EPub jump made inside that call still uses the previous offset.
        chapterOffset = bookInfo.pageStart;
        recommendation = null;
        readModel.onResume();

        // For EPub models, sync moves the view to the playing position; in every other case the
        // model is asked about the page at the new index and offset.
        if (readModel instanceof EPubBookChapterModel) {
            if (sync) {
                ((EPubBookChapterModel) readModel).seekToPlaying(chapterIndex, chapterOffset);
            } else {
                readModel.isPageVisible(chapterIndex, chapterOffset);
            }
        } else {
            readModel.isPageVisible(chapterIndex, chapterOffset);
        }

        int bookState = readModel.getBookState();
        bookView.resetPages();

        // Same book and model state 3: the page is refreshed in place, and a web model also
        // switches to the given chapter.
        if (oldBook.equals(book) && bookState == 3) {
            if (readModel instanceof WebBookReadModel) {
                ((WebBookReadModel) readModel).switchBook(book, (WebChapter) bookInfo.mChapter);
            }
            bookView.refreshPage();
        } else {
            // Types 3 and 4 need an EPub model, types 1 and 2 a chapter model, and any other type
            // a web model. Example: an EPub model handed a type 1 book is released, a
            // BookChapterModel is built, attached to bookView and prepared.
            int bookType = book.getType();
            if (NumberUtils.isIn(bookType, 4, 3)) {
                if (readModel instanceof EPubBookChapterModel) {
                    readModel.changeBook(book);
                } else {
                    readModel.release();
                    readModel = createReadModel();
                    bookView.setReadModel(readModel);
                    readModel.prepare();
                }
            } else if (NumberUtils.isIn(bookType, 2, 1)) {
                if (readModel instanceof BookChapterModel) {
                    readModel.changeBook(book);
                } else {
                    readModel.release();
                    readModel = createReadModel();
                    bookView.setReadModel(readModel);
                    readModel.prepare();
                }
            } else {
                if (readModel instanceof WebBookReadModel) {
                    ((WebBookReadModel) readModel).switchBook(book, (WebChapter) bookInfo.mChapter);
                } else {
                    if (bookInfo.mChapter instanceof WebChapter) {
                        // The web chapter is stored before createReadModel, because the
                        // WebBookReadModel constructor reads this field.
                        webChapter = (WebChapter) bookInfo.mChapter;
                    }
                    readModel.release();
                    readModel = createReadModel();
                    bookView.setReadModel(readModel);
                    readModel.prepare();

                }
            }
        }
        menuView.setBook(book);
        if (bookInfo.mChapter != null) {
            menuView.setChapterInfo(bookInfo.mChapter.getChapterInfo());
        }
        updateCatalogEnabled();
    }

    /**
     * 网络书已读到最后一章
     */
    private void showLastWebChapter() {
        // The URL comes from the current web chapter when there is one, otherwise from saved
        // progress. It is saved and then given to the host. Every caller checks for a WebBook
        // first, which makes the cast below valid.
        showToast(R.string.last_chapter_for_webbook_when_read);
        String url;
        IChapter currentChapter = readModel.getCurrentChapterInfo();
        if (currentChapter instanceof WebChapter) {
            url = ((WebChapter) currentChapter).getChapterInfo().getUrl();
        } else {
            url = book.getProgress().getUrl();
        }
        saveProgressUrl(url);
        if (null != callback) {
            callback.onLastWebChapter((WebBook) book, url);
        }
    }

    /**
     * Going back past the first chapter only shows a toast. Going forward from a Book with network
     * loads, or shows the cached, recommendation; a web book reports its last chapter; any other
     * case shows the serial-end toast.
     */
    private void forceMoveChapter(boolean next) {
        if (!next) {
            //如果点击上一章，提示已在第一章
            showToast(R.string.first_chapter);
            return;
        }

        if ((book instanceof Book) && IflyHelper.isConnectNetwork(getContext())) {
            if (recommendation == null) {
                getRecommendPresenter().loadRecommendation(book);
            } else {
                showRecommendation();
            }
        } else if (book instanceof WebBook) {
            showLastWebChapter();
        } else {
            showToast(R.string.serial_last_chapter);
        }
    }

    /**
     * 初始化设置数据
     */
    private void initConfigIfNeeded() {
        // Initialises reading settings only when no background is set yet.
        if (ReadConfig.getReadBackground() == null) {
            ReadConfig.init(getContext());
            ReadConfig.getReadBackground();
        }
    }

    /**
     * 设置字体
     */
    private void applyFont(String fontName, Font font) {
        // Font may be null; initViews passes null with only the stored font name.
        readModel.setFont(fontName, font);
    }

    /**
     * Puts the page listener back if it is missing, using the application context when the
     * fragment has none. It also clears recommendShown so a recommendation can open again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (bookView != null && bookView.getPageListener() == null) {
            Context context = getContext();
            if (context == null) {
                context = HMApp.getApp();
            }
            bookView.setPageListener(new ReaderPageListener(context));
        }
        if (menuView != null) menuView.setVipTips(book);
        recommendShown = false;

        BookReadListenActivity.addReadListenMemory();
        sReadActive = true;
        if (null != book) {
            //页面统计
            PageStatistics.onPageStart("PAGE_BOOK_TEXT");
            PageStatistics.beginEvent("EVENT_INTO_WORDS_SHOW", PageStatistics.getBookParams(book));
            PageStatistics.onEvent("EVENT_OPEN_WORDS", PageStatistics.getBookParams(book));
        }
    }

    public void refreshVipTips() {
        if (menuView != null) menuView.hideVipTips();
    }

    /**
     * The shelf refresh broadcast and page statistics run only when a book was loaded.
     */
    @Override
    public void onPause() {
        sReadActive = true;
        super.onPause();
        if (null != book) {
            Intent data = new Intent("com.iflytek.ggread.action_REFRESH_SHELF");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(data);
            PageStatistics.onPageEnd("PAGE_BOOK_TEXT");
            PageStatistics.onEventEnd("EVENT_INTO_WORDS_SHOW");
        }
    }

    /**
     * Back handling in priority order: close the catalog drawer, then hide the menu (skipped under
     * TalkBack), then hide the search bar. false lets the host handle the back press.
     */
    @Override
    public boolean handleBackEvent() {
        if (drawerLayout != null && catalogContainer != null && drawerLayout.isDrawerOpen(catalogContainer)) {
            drawerLayout.closeDrawer(catalogContainer, true);
            return true;
        } else if (!talkBackOn && menuView.isMenuShowing()) {
            showMenu(false, true);
            return true;
        } else if (grepLayout.getVisibility() == View.VISIBLE && null != readModel) {
            readModel.hideSearch();
            return true;
        }
        return false;
    }

    /**
     * Takes a snapshot of the current position for the player and host. It also has a side effect:
     * unless the play state is 3 or 4, it writes the chapter and page start into the book's
     * progress.
     */
    @Override
    public BookInfo getBookInfo() {
        BookPageRenderer renderer = readModel.getRenderer();
        BookInfo bookInfo = new BookInfo();
        bookInfo.book = book;
        bookInfo.mChapter = readModel.getCurrentChapterInfo();
        bookInfo.chapterIndex = readModel.getCurrentChapter();
        int chapterNameLength = 0;

        // For every model except EPub, offsets are shifted by the value
        // PlaybackOffsetHelper.toChapterOffset gives for offset 0 and the chapter name.
        if ((bookInfo.mChapter != null) && !(readModel instanceof EPubBookChapterModel)) {
            chapterNameLength = PlaybackOffsetHelper.toChapterOffset(0, bookInfo.mChapter.getChapterInfo().getName());
        }
        // The shift applies only when the page starts after offset 0. Example: a shift of 6 with
        // page start 120 and end 480 gives 126 and 486; a first page with start 0 keeps 0. A
        // renderer that is not a TextPageRenderer gives 0 and 0.
        if (null != renderer && (renderer instanceof TextPageRenderer)) {
            TextPageRenderer textPage = (TextPageRenderer) renderer;
            if (textPage.getStartOffset() > 0) {
                bookInfo.pageStart = textPage.getStartOffset() + chapterNameLength;
                bookInfo.pageEnd = textPage.getEndOffset() + chapterNameLength;
            } else {
                bookInfo.pageStart = textPage.getStartOffset();
                bookInfo.pageEnd = textPage.getEndOffset();
            }
        } else {
            bookInfo.pageStart = 0;
            bookInfo.pageEnd = 0;
        }

        int playState = PlayerService.getPlayState();
        if (!NumberUtils.isIn(playState, 4, 3)) {
            IBookProgress bookProgress = this.book.getProgress();
            bookProgress.setLastReadChapterIndex(readModel.getCurrentChapter());
            bookProgress.setLastReadChapterOffset(bookInfo.pageStart);
            this.book.setProgress(bookProgress);
        }

        return bookInfo;
    }

    /**
     * Does nothing before the model and view exist. A null intent only runs the chapter-ready
     * step. Any Throwable from onNewIntent is caught and reported with the model's class label,
     * and nothing is rethrown.
     */
    public void setPlayingRange(Intent startIntent) {
        if (readModel == null || bookView == null) return;
        if (startIntent == null) {
            readModel.onChapterReady();
        } else {
            try {
                readModel.onNewIntent(startIntent);
            } catch (Throwable t) {
                String msg = "setPlayingRange异常: ";
                if (readModel instanceof BookChapterModel) {
                    msg += "TextBookReadModel";
                } else if (readModel instanceof EPubBookChapterModel) {
                    msg += "EPubBookChapterModel";
                } else if (readModel instanceof WebBookReadModel) {
                    msg += "WebBookReadModel";
                } else {
                    msg += "UNKNOWN";
                }
                ExceptionHandler.report("error.audio.play", new Exception(msg, t));
            }
        }
    }

    /**
     * Ignored until view, menu and model all exist.
     */
    public void onPlayerStateChanged(int playState) {
        if (null != bookView && null != menuView && null != readModel) {
            Logging.d("BookReadFragment", "BookReadListenActivity onPlayerStateChanged state=" + playState);
            if (playState == 5) {
                Logging.d("BookReadFragment", "BookReadListenActivity onPlayerStateChanged state = STATE_PAUSED");
            }


            // In states 3 and 4 the menu shows the player's current result. In every other state
            // the anchor is cleared and the model's chapter-ready step runs.
            if (NumberUtils.isIn(playState, 4, 3)) {
                PlayerService player = HMApp.getPlayer();
                VirtualResult virtualResult = null != player ? player.getPlayingResult() : null;
                menuView.setAnchorLayout(virtualResult);
            } else {
                menuView.setAnchorLayout(null);
                readModel.onChapterReady();
            }
            menuView.updateFlipButtons();


            // In states 3 and 4, flip mode 4 is swapped for the last mode and any deferred restore
            // is cancelled.
            if (NumberUtils.isIn(playState, 4, 3)) {
                if (bookView.getFlipMode() == 4) {
                    pendingFlipRestore = false;
                    setFlipMode(ReadConfig.getLastFlipMode());
                }
            } else if (NumberUtils.isIn(playState, 5, 1, 2, 0)) {
                // In states 5, 1, 2 and 0 a configured mode 4 comes back at once when the view is
                // idle (change count 0 and not flipping). Otherwise pendingFlipRestore defers it
                // to the page-flip listener.
                int flipMode = ReadConfig.getFlipMode();
                if (flipMode == 4) {
                    if (bookView.getChangeCount() == 0 && !bookView.isFlipping()) {
                        setFlipMode(flipMode);
                    } else {
                        pendingFlipRestore = true;
                    }
                }
            }
        }
    }

    /**
     * Marks the reader visible and replays the player's current state through
     * onPlayerStateChanged.
     */
    @Override
    public void onPlayerReady() {
        readVisible = true;
        PlayerService player = HMApp.getPlayer();
        if (null != player) {
            onPlayerStateChanged(player.getState());
        }
    }

    @Override
    public void onFragmentHide() {
        super.onFragmentHide();
        readVisible = false;
    }

    public void toggleMenu() {
        if (menuView != null) {
            showMenu(!menuView.isMenuShowing(), true);
        }
    }

    public void setReaderListener(ReaderListener readerListener) {
        this.readerListener = readerListener;
    }

    /**
     * Returns null when the host activity is not an HMBaseActivity.
     */
    @Override
    public String getPagePath() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HMBaseActivity) {
            return ((HMBaseActivity) activity).getPagePath();
        }
        return null;
    }

    /**
     * This only ever disables the menu's More action: for an unpublished Book or one with book
     * source 0. It never re-enables it.
     */
    private void updatePublishState() {
        if (book instanceof Book) {
            Book localBook = (Book) book;
            if (!localBook.isPublished()) {
                menuView.setMoreClickDisabled();
            }
            if (localBook.getBookSource() == 0) {
                menuView.setMoreClickDisabled();
            }
        }
    }

    public void setDownloadButton(boolean downloaded) {
        menuView.setDownloadBtnState(downloaded);
    }

    /**
     * Type 5 gets a web model and needs a WebBook; types 3 and 4 get an EPub model; every other
     * type gets a chapter model, which needs an HMBaseActivity host.
     */
    private BookReadModel createReadModel() {
        int bookType = book.getType();
        BookReadModel bookReadModel;
        if (bookType == 5) {
            bookReadModel = new WebBookReadModel(this, (WebBook) book, webChapter, bookView);
        } else if (bookType == 3 || bookType == 4) {
            bookReadModel = new EPubBookChapterModel(this, book, bookView);
        } else {
            bookReadModel = new BookChapterModel((HMBaseActivity) getActivity(), this, book, bookView);
        }
        return bookReadModel;
    }

    /**
     * Passes the intent, book and direction straight to the current model.
     */
    public void playWithIntent(Intent intent, final Book book, int direction) {
        readModel.onIntentReceived(intent, book, direction);
    }

    /**
     * Runs only when the book is on the shelf. A fresh BookProgress with the URL, offset 0 and the
     * server time replaces the book's whole progress. readType is set to 4 only when nothing is
     * playing. The save runs on the single-thread executor.
     */
    @SuppressLint("CheckResult")
    private void saveProgressUrl(final String url) {
        ShelfManager.getInstance().isOnShelf(book.getBookId()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean onShelf) throws Exception {
                // 更新书籍进度
                if (onShelf) {
                    CommonExecutor.executeSingle(new Runnable() {
                        @Override
                        public void run() {
                            BookProgress progress = new BookProgress();
                            progress.setBookId(book.getBookId());
                            PlayerService player = HMApp.getPlayer();
                            if (null == player || !player.isPlaying()) {
                                progress.readType = 4;
                            }
                            progress.url = url;
                            progress.chapterOffset = 0;
                            progress.lastReadTime = DateTimeUtil.getServerTime();

                            book.setProgress(progress);

                            BookConfigStore.getInstance().saveBook(book);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onFragmentResume(boolean firstResume, boolean userVisible) {
        super.onFragmentResume(firstResume, userVisible);
        if (book != null) {
            BookReadStat.reportEnterReadPage(getPagePath(), book, getActivity().getIntent().getExtras());
        }
        // Status bar styling runs only once the menu exists. The bar stays hidden while the menu
        // is hidden, with light colours by day and dark colours at night.
        if (menuView != null) {
            // 菜单未显示时隐藏状态栏
            boolean hideBarBlack = !menuView.isMenuShowing();
            Window window = getActivity().getWindow();
            if (!ReadConfig.isNightMode(getContext())) {
                ImmersiveStatusBar.setStatusBarStyle(window, null, Color.WHITE, true, true, true, true, hideBarBlack);
                ImmersiveTools.setStatusBarColor(getActivity(), "#FFFFFF");
                ImmersiveTools.setNavigationBarColor(getActivity(), "#171717");
            } else {
                ImmersiveStatusBar.setStatusBarStyle(window, null, Color.BLACK, false, false, true, true, hideBarBlack);
                ImmersiveTools.setStatusBarColor(getActivity(), "#171717");
                ImmersiveTools.setNavigationBarColor(getActivity(), "#171717");
            }
        }
    }

    @Override
    protected void onFragmentPause() {
        super.onFragmentPause();
        if (book != null) {
            BookReadStat.reportLeaveReadPage(getPagePath(), book);
        }
    }

    private ReadMenuView.ReadMenuCallback menuListener = new ReadMenuView.ReadMenuCallback() {
        // Finishes the activity once the add-to-shelf prompt ends, whether the user confirms or
        // cancels.
        @Override
        public void onBack() {
            final BookReadListenActivity active = (BookReadListenActivity) getActivity();
            active.checkAndTipAddToShelf(new AddToShelfDialogHelper.SimpleCallback() {
                @Override
                public void onConfirm() {
                    active.finish();
                }

                @Override
                public void onCancel() {
                    active.finish();
                }
            });
        }

        @Override
        public float getBrightness() {
            return BrightnessUtils.getBrightness(getActivity().getWindow());
        }

        @Override
        public void setBrightness(float brightness) {
            BrightnessUtils.setBrightness(getActivity().getWindow(), brightness);
        }

        // Dragging hands the fraction and the progress widgets straight to the model's setTextSize
        // overload.
        @Override
        public void onChapterDragging(float percent, LinearLayout barLayout, TextView chapterTitle, TextView chapterProgress) {
            readModel.setTextSize(percent, barLayout, chapterTitle, chapterProgress);
        }


        // Seeking is allowed only when the model reports its data ready.
        @Override
        public boolean isChapterSeekEnabled() {
            return readModel.isDataReady();
        }

        // Runs only while the reader is visible. The bar is hidden whenever the menu is hidden,
        // and always on the one device model named below.
        @Override
        public void onMenuVisibilityChanged(boolean menuVisible) {
            if (readVisible) {
                // 是否隐藏状态栏
                boolean hideBarBlack = !menuVisible;
                if ("vivo X21A".equals(Build.MODEL)) {
                    hideBarBlack = true;
                }
                CommonUtils.changeFullScreenState(getActivity(), hideBarBlack);
                // 更新状态栏和导航栏颜色
                Window window = getActivity().getWindow();
                if (!ReadConfig.isNightMode(getContext())) {
                    ImmersiveStatusBar.setStatusBarStyle(window, null, Color.WHITE, true, true, true, true, hideBarBlack);
                    ImmersiveTools.setStatusBarColor(getActivity(), "#FFFFFF");
                    ImmersiveTools.setNavigationBarColor(getActivity(), "#171717");
                } else {
                    ImmersiveStatusBar.setStatusBarStyle(window, null, Color.BLACK, false, false, true, true, hideBarBlack);
                    ImmersiveTools.setStatusBarColor(getActivity(), "#171717");
                    ImmersiveTools.setNavigationBarColor(getActivity(), "#171717");
                }
            }
        }

        // The dialog is shown on the activity's fragment manager. The menu is then hidden without
        // animation unless TalkBack is on.
        @Override
        public void showDialog(DialogFragment dialog, String tag) {
            if (dialog != null) {
                dialog.show(getActivity().getSupportFragmentManager(), tag);
                if (!talkBackOn) {
                    menuView.hide(false);
                }
            }
        }

        // Position 2 reports an anchor click and 1 a listen click; the source tag stays
        // "from_menu_anchor" for any position except 1. Each report builds its own BookInfo, so
        // getBookInfo, with its progress write, may run twice in one call.
        @Override
        public void onThemeSelected(int position) {
            String from = "from_menu_anchor";
            if (position == 2) {
                String pagePath = getPagePath();
                BookInfo bookInfo = getBookInfo();
                BookReadStat.reportMenuAnchorClick(pagePath, bookInfo.book, PlayerService.isListening());
                from = "from_menu_anchor";
            }
            if (position == 1) {
                String pagePath = getPagePath();
                BookInfo bookInfo = getBookInfo();
                BookReadStat.reportMenuListenClick(pagePath, bookInfo.book, 0);
                from = "from_menu_listen";
            }
            if (callback != null) {
                BookInfo bookInfo = getBookInfo();
                callback.onListenEntered(bookInfo, from);
            }
            // A scrolling model gets its page view refreshed after listening is entered.
            if (readModel != null && readModel.isScrolling()) {
                bookView.refreshPageView();
            }
        }

        // Next and previous have these bodies as they stand: next restores model state, previous
        // saves it, and both refresh the menu's previous and next buttons.
        @Override
        public void onNextChapter() {
            refreshMenu();
        }

        @Override
        public void onPreviousChapter() {
            readModel.onSaveState();
            Pair<Boolean, Boolean> stateFlags = readModel.getStateFlags();
            menuView.setPrevNextEnabled(stateFlags.first, stateFlags.second);
        }

        // Web books open the catalog screen when a catalog URL exists and show a toast otherwise.
        // Other books build the drawer on first use, then open it.
        @Override
        public void onCatalogClick() {
            if (book instanceof WebBook) {
                if (StringUtils.isBlank(((WebBook) book).getCatalogUrl())) {
                    showToast(R.string.not_found_catalog);
                    return;
                }
                TextCatalogAndBookmarkActivity.start(getContext(), book, "book.reader", getLogBundle());
            } else {
                if (catalogContainer == null) {
                    setupCatalogDrawer();
                }
                drawerLayout.openDrawer(catalogContainer, true);
            }
            if (menuView != null && !talkBackOn) {
                menuView.hide();
            }
        }

        @Override
        public void onChapterSeek(float percent) {
            readModel.setTextSize(percent);
            Pair<Boolean, Boolean> stateFlags = readModel.getStateFlags();
            menuView.setPrevNextEnabled(stateFlags.first, stateFlags.second);
            // The menu's progress is ten times the fraction, truncated. Example: 0.57 gives 5.
            menuView.setChapterProgress((int) (10.0F * percent));
        }

        // Persists the theme, switches day or night mode, redraws the page status, then recolours
        // header and footer.
        @Override
        public void applyTheme(String theme) {
            ReadConfig.setTheme(theme);
            if ("night".equals(theme)) {
                NightModeManager.getInstance().enableNightMode();
            } else {
                NightModeManager.getInstance().enableDayMode();
            }
            bookView.refreshStatus();
            BookReadFragment.this.applyTheme();
        }

        // The size is stored before the model re-lays out pages, so the model can read the new
        // value from ReadConfig.
        @Override
        public void setFontSize(int fontSize) {
            ReadConfig.setFontSize(fontSize);
            readModel.onPageChanged(fontSize);
        }

        @Override
        public void onDownload() {
            if (!talkBackOn) {
                menuView.hide();
            }
            tryDownloadBook();
        }

        @Override
        public void onMenuHidden(boolean hidden) {

        }

        // Keeps a comma-separated list of book IDs whose VIP tip was closed. Example: empty plus
        // B1 gives "B1"; "B1" plus B2 gives "B1,B2". IDs are not checked for duplicates, so
        // closing twice adds the same ID twice.
        @Override
        public void onCloseVip() {
            String oldBooks = PreferenceUtils.getInstance().getString("vip_fast_expired_poped_books");
            if (StringUtils.isEmpty(oldBooks)) {
                PreferenceUtils.getInstance().putStringAsync("vip_fast_expired_poped_books", book.getBookId());
            } else {
                String newBooks = oldBooks + "," + book.getBookId();
                PreferenceUtils.getInstance().putStringAsync("vip_fast_expired_poped_books", newBooks);
            }
            menuView.hideVipTips();
        }

        @Override
        public void onAudioPaused() {
            String pagePath = getPagePath();
            BookInfo bookInfo = getBookInfo();
            BookReadStat.reportMenuListenClick(pagePath, bookInfo.book, 1);
        }

        // After the shelf prompt, the activity finishes only when the host says it cannot exit.
        @Override
        public void onReaderModeBack() {
            final BookReadListenActivity active = (BookReadListenActivity) getActivity();
            active.checkAndTipAddToShelf(new AddToShelfDialogHelper.SimpleCallback() {
                @Override
                public void onConfirm() {
                    if (!callback.canExit()) {
                        active.finish();
                    }
                }

                @Override
                public void onCancel() {
                    if (!callback.canExit()) {
                        active.finish();
                    }
                }
            });
        }

        // Resolves the URL the same way as showLastWebChapter, saves it, and hands it to the host.
        // It casts the book to WebBook.
        @Override
        public void onWebMode() {
            String url;
            IChapter currentChapter = readModel.getCurrentChapterInfo();
            if (currentChapter instanceof WebChapter) {
                url = ((WebChapter) currentChapter).getChapterInfo().getUrl();
            } else {
                url = book.getProgress().getUrl();
            }
            saveProgressUrl(url);
            if (null != callback) {
                callback.onWebChapterSelected((WebBook) book, url);
            }
        }

        // Records read type, the page start offset (0 for other renderers) and the time in
        // progress before adding the book to the shelf.
        @Override
        public void onAddToShelf() {
            book.getProgress().setReadType(Book.BOOK_READ_TYPE_READ);
            int offset = 0;
            BookPageRenderer renderer = readModel.getRenderer();
            if (renderer instanceof TextPageRenderer) {
                offset = ((TextPageRenderer) renderer).getStartOffset();
            }

            book.getProgress().setLastReadChapterOffset(offset);
            book.getProgress().setLastReadTime(DateTimeUtil.getServerTime());

            // 阅读场景加入书架统计
            String pagePath = getPagePath();
            ShelfAddTracker.trackAddToShelf(pagePath, book, getLogBundle());
            // Add errors are swallowed by RxUtils.noThrow(), and the success toast is shown right
            // away without waiting for the add to finish.
            ShelfManager.getInstance().addBook(book).subscribe(RxUtils.doNothong(), RxUtils.noThrow());
            showToast("加入书架成功");
        }

        @Override
        public void onClose() {
            final BookReadListenActivity active = (BookReadListenActivity) getActivity();
            active.checkAndTipAddToShelf(new AddToShelfDialogHelper.SimpleCallback() {
                @Override
                public void onConfirm() {
                    active.finish();
                }

                @Override
                public void onCancel() {
                    active.finish();
                }
            });
        }

        // An orientation change redraws the page view and notch margin, resizes the catalog, drops
        // cached catalogs, reloads settings and re-prepares the model.
        @Override
        public void setOrientation(int orientation) {
            if (getActivity() == null) {
                return;
            }
            if (bookView != null) {
                bookView.refresh();
                updateNotchPadding();
            }
            updateCatalogWidth(orientation);
            CatalogRepository.clearCache();
            ReadConfig.getInstance().refresh();
            if (readModel != null) {
                readModel.prepare();
            }

        }
    };

    /**
     * 显示菜单的方法
     */
    @SuppressLint("CheckResult")
    private void showMenu(boolean show, boolean anim) {
        // Does nothing while the page view's view state is non-zero. Hiding is skipped under
        // TalkBack; the anim flag only affects hiding.
        if (bookView.getViewState() != 0 || menuView == null) {
            return;
        }
        if (show) {//显示菜单
            if (menuView.getParent() == null) {
                rootLayout.addView(menuView);
            }
            Pair<Boolean, Boolean> stateFlags = readModel.getStateFlags();
            menuView.setPrevNextEnabled(stateFlags.first, stateFlags.second);
            // The menu's progress is ten times the model's page count. Example: 3 gives 30.
            menuView.setChapterProgress(readModel.getPageCount() * 10);
            menuView.show(true);

            // Each time the menu opens, it updates the download button and anchor layout.
            checkCopyrightGrant();//判断是否显示下载按钮
            updateAnchorLayout();

            //判断是否有书签记录
            if (book instanceof LocalBook) {
                // For local books the bookmark state arrives on the main thread; an error shows no
                // bookmark.
                readModel.observeAvailable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean hasBookmark) throws Exception {
                                menuView.setBookmark(hasBookmark);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                menuView.setBookmark(false);
                            }
                        });
            }

        } else if (!talkBackOn) {
            //隐藏菜单
            menuView.hide(anim);
        }
    }

    /**
     * Both start overrides clear the read/listen memory before leaving this screen.
     */
    @Override
    public void startActivity(Intent intent) {
        BookReadListenActivity.clearReadListenMemory();
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        BookReadListenActivity.clearReadListenMemory();
        super.startActivityForResult(intent, requestCode, options);
    }

    /**
     * Checks run in order, and the first failure stops the download: no book, blocked Book, no
     * network, low storage, then a data-usage dialog being shown.
     */
    private void tryDownloadBook() {
        if (book == null) return;
        if (book instanceof Book) {
            if (((Book) book).isBlocked()) {
                showToast(R.string.off_shelf_not_support_download);
                return;
            }
        }

        if (!IflyHelper.isConnectNetwork(getContext())) {
            ((HMBaseActivity) getContext()).showToast(R.string.network_not_available);
            return;
        }

        if (!FileUtils.hasEnoughStorageSpace()) {
            new AlertDialog(getContext())
                    .setMessage(R.string.not_enough_storage_space)
                    .setCenterButton(R.string.i_know)
                    .show();
            return;
        }

        if (UpdateManager.getInstance().isShowFlowDialog(getContext())) {
            return;
        }

        readModel.downloadBook(this);
    }

    /**
     * Needs an attached activity, since it goes through the activity's window.
     */
    private void clearKeepScreenOn() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 上一页
     */
    public void previousPage(boolean shouldToggleMenu) {
        // Ignores calls within 300 ms of the last accepted one. Example: last at 1000 ms, call at
        // 1200 ms is ignored; call at 1350 ms goes through and becomes the new last. Ignored calls
        // do not move the timestamp.
        if (System.currentTimeMillis() - lastToggleTime < 300) {
            return;
        }
        if (shouldToggleMenu && menuView.isMenuShowing() && !talkBackOn) {
            menuView.hide();
        }
        lastToggleTime = System.currentTimeMillis();
        readModel.onStart();
    }

    /**
     * 下一页
     */
    public void nextPage(boolean shouldToggleMenu) {
        // Same debounce as previousPage, sharing lastToggleTime, so a next call right after a
        // previous call is also dropped.
        if (System.currentTimeMillis() - lastToggleTime < 300) {
            return;
        }
        if (shouldToggleMenu && menuView.isMenuShowing() && !talkBackOn) {
            menuView.hide();
        }
        lastToggleTime = System.currentTimeMillis();
        readModel.onStop();
    }

    /**
     * The anchor layout is cleared when there is no player.
     */
    public void updateAnchorLayout() {
        PlayerService player = HMApp.getPlayer();
        VirtualResult virtualResult = null != player ? player.getPlayingResult() : null;
        menuView.setAnchorLayout(virtualResult);
    }

    /**
     * Attached once; its view callbacks cache the recommendation and show it, or fall back to the
     * end-of-book messages.
     */
    private RecommendPresenter getRecommendPresenter() {
        if (recommendPresenter == null) {
            recommendPresenter = new RecommendPresenter();
            recommendPresenter.attachView(new RecommendPresenter.RecommendView() {
                @Override
                public void onRecommendationReady(BookRecommendation rcd) {
                    recommendation = rcd;
                    showRecommendation();
                }

                @Override
                public void onNoRecommendation() {
                    if (book instanceof WebBook) {
                        showLastWebChapter();
                    } else {
                        showToast(R.string.serial_last_chapter);
                    }
                }
            });
        }
        return recommendPresenter;
    }

    /**
     * Does nothing when detached. With no recommendation it shows the same end messages as
     * forceMoveChapter; otherwise it opens the recommendation page once.
     */
    private void showRecommendation() {
        if (book == null || !isAdded()) return;
        if (recommendation == null) {   //无可推荐书
            if (book instanceof WebBook) {
                showLastWebChapter();
            } else {
                showToast(R.string.serial_last_chapter);
            }
        } else {
            if (!recommendShown) {
                recommendShown = readModel.openRecommendation(this, recommendation);
            }
        }
    }

    /**
     * Set when a flip-mode 4 restore had to wait for the view to stop flipping.
     */
    private boolean pendingFlipRestore = false;

    private void applyFlipMode(int flipMode) {
        setFlipMode(flipMode);
    }

    /**
     * When the model reports ready, the overlay is shown over the root layout.
     */
    private void initOverlay() {
        readModel.setViewCallback(new BookChapterModel.ChapterCallback() {
            @Override
            public void onReady() {
                if (overlay != null) {
                    overlay.show(BookReadFragment.this, rootLayout);
                }
            }
        });
    }

    /**
     * The player asks through this listener whether it may resume from the reading position, and
     * tells the fragment when listening starts and stops.
     */
    private ReadStateGuard.Listener playerListener = new ReadStateGuard.Listener() {
        @Override
        public boolean canListenFromProgress() {
            boolean canListen = true;
            // With no model or reading mode 0, the play-audio control is hidden. Listening is then
            // allowed only if reading moved while paused, and in that case it is first re-entered
            // from the current position. Any other mode allows it.
            if (readModel == null || readModel.getReadingMode() == 0) {
                if (menuView != null) menuView.hidePlayAudio();
                if (progressChangedWhilePaused) {
                    Logging.d("reader_dev", "播放器暂停后看书进度发生变化，从最新的进度开始听书");
                    if (menuListener != null) {
                        menuListener.onThemeSelected(1);
                    }
                } else {
                    canListen = false;
                }
            }
            return canListen;
        }

        // Clears the moved-while-paused flag and shows the play-audio control.
        @Override
        public boolean onListenStarted() {
            progressChangedWhilePaused = false;
            if (menuView != null) menuView.showPlayAudio();
            return false;
        }

        // Refreshes the menu's previous and next state from the model when listening stops.
        @Override
        public boolean onListenStopped() {
            refreshMenu();
            return false;
        }
    };

    private void initCopyrightTips(View view) {
        copyrightLayout = (LinearLayout) view.findViewById(R.id.layout_book_copyright_expired_tips);
        copyrightTips = (TextView) view.findViewById(R.id.tv_book_copyright_expired_tips);
        // The banner needs a Book, the helper's permission for this ID, a non-blank grant-end
        // message, and listen mode off.
        boolean showCopyTips = book instanceof Book
                && CopyrightTipsHelper.shouldShowTips(book.getBookId())
                && StringUtils.isNotBlank(((Book) book).getGrantEndMsg());
        if (showCopyTips && !listenMode) {
            copyrightExpired = true;
            copyrightLayout.setVisibility(View.VISIBLE);
            copyrightTips.setText(((Book) book).getGrantEndMsg());
        } else {
            copyrightExpired = false;
            copyrightLayout.setVisibility(View.GONE);
        }
        ImageView closeCopyrightTipsImage = (ImageView) view.findViewById(R.id.close_copyright_tips_image);
        closeCopyrightTipsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CopyrightTipsHelper.markTipsClosed(book.getBookId());
                copyrightLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 初始化vip过期提示
     */
    private void initVipExpiredTips(View view) {
        vipExpiredLayout = (LinearLayout) view.findViewById(R.id.layout_vip_expired_read);
        vipExpiredLayout.setVisibility(View.GONE);
        vipExpiredLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVip();
            }
        });
        vipExpiredTips = (TextView) view.findViewById(R.id.tv_vip_expired_tips_read);
        if (copyrightLayout.getVisibility() != View.VISIBLE && (book instanceof Book)) {
            VipPriceCalculator.showExpiredTips((Book) book, getContext(), vipExpiredLayout, vipExpiredTips);
        }
    }

    /**
     * Hides the VIP tip and, for a Book, records the dismissal.
     */
    private void initCloseVipTips(View view) {
        ImageView closeVipTips = (ImageView) view.findViewById(R.id.close_vip_tips_read);
        closeVipTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vipExpiredLayout.setVisibility(View.GONE);
                if (book instanceof Book) {
                    VipPriceCalculator.dismissExpiredTips((Book) book);
                }
            }
        });
    }

    @SuppressLint("CheckResult")
    private void openVip() {
        AppModule.getUserModule().openVIP((HMBaseActivity) getContext(), "6", getLogBundle())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // Only result code 3 hides the VIP tip; other results leave it showing.
                        if (integer == 3) {
                            vipExpiredLayout.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Moves reading to the chosen catalog entry, then closes the drawer and hides the menu without
     * animation.
     */
    private void onCatalogItemSelected(int chapterIndex, int chapterOffset) {
        updateProgress(chapterIndex, chapterOffset);
        drawerLayout.closeDrawer(catalogContainer, true);
        showMenu(false, false);
    }

    private void setupCatalogDrawer() {
        View root = getView();
        // Web books and a missing root view get no drawer; catalogContainer then stays null.
        if (root == null || book == null || (book instanceof WebBook)) return;
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (catalogFragment != null) {
                    catalogFragment.refreshCatalog();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        catalogContainer = (FrameLayout) root.findViewById(R.id.fragment_catalog);
        updateCatalogWidth(getResources().getConfiguration().orientation);
        loadCatalog();
    }

    /**
     * The drawer is 500 dp wide in landscape and 310 dp in any other orientation.
     */
    private void updateCatalogWidth(int orientation) {
        if (catalogContainer != null) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                catalogContainer.getLayoutParams().width = CommonUtils.dp2px(getContext(), 500);
            } else {
                catalogContainer.getLayoutParams().width = CommonUtils.dp2px(getContext(), 310);
            }
        }
    }

    private void loadCatalog() {
        // Any earlier catalog fragment is removed first, so only one is attached to the container.
        // Both commits use commitAllowingStateLoss.
        if (catalogFragment != null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .remove(catalogFragment)
                    .commitAllowingStateLoss();
            catalogFragment = null;
        }
        catalogFragment = CatalogFragment.newInstance(
                book,
                "book.reader",
                new CatalogPanel.CatalogSelectListener() {
                    @Override
                    public void onSelect(int chapterIndex, int chapterOffset) {
                        onCatalogItemSelected(chapterIndex, chapterOffset);
                    }
                },
                new CatalogListHelper.ItemSelectListener() {
                    @Override
                    public void onItemSelected(int chapterIndex, int chapterOffset) {
                        onCatalogItemSelected(chapterIndex, chapterOffset);
                    }
                },
                new com.alnedex.hmreader.app.biz.book.catalog.ui.CatalogFragment.PagerListener() {
                    @Override
                    public void onPagerAttached(ViewPager pager) {
                        ViewUtils.solveEventConflictBetweenDrawerLayoutAndViewPager(
                                drawerLayout, catalogContainer, pager
                        );
                    }
                }
        );
        getChildFragmentManager().beginTransaction()
                .add(R.id.fragment_catalog, catalogFragment)
                .commitAllowingStateLoss();
    }

    //播放暂停后阅读进度是否发生变化
    private boolean progressChangedWhilePaused;

    /**
     * Writes the new position and time into progress, then applies it as the same book with sync.
     * For a playing local or text chapter, that restarts the player. The menu progress and
     * previous/next buttons are refreshed afterwards.
     */
    public void updateProgress(int chapterIndex, int chapterOffset) {
        Logging.d("BookReadFragment", "正在更新进度: [" + chapterIndex + ", " + chapterOffset + "]");
        this.chapterIndex = chapterIndex;
        this.chapterOffset = chapterOffset;
        IBookProgress progress = book.getProgress();
        progress.setLastReadChapterIndex(chapterIndex);
        progress.setLastReadChapterOffset(chapterOffset);
        progress.setLastReadTime(DateTimeUtil.getServerTime());
        book.setProgress(progress);

        // No chapter object is passed, so applyBookInfo leaves the menu's chapter info as it was.
        BookInfo bookInfo = new BookInfo();
        bookInfo.book = book;
        bookInfo.mChapter = null;
        bookInfo.chapterIndex = chapterIndex;
        bookInfo.pageStart = chapterOffset;
        bookInfo.pageEnd = 0;
        applyBookInfo(bookInfo, true);

        menuView.setChapterProgress(readModel.getPageCount() * 10);
        Pair<Boolean, Boolean> stateFlags = readModel.getStateFlags();
        setMenuState(stateFlags.first, stateFlags.second);
    }

    /**
     * Shows a toast, refreshes catalog bookmarks if the drawer fragment exists, and shows the page
     * bookmark mark; onBookmarkDeleted mirrors it.
     */
    public void onBookmarkAdded() {
        showToast(R.string.add_bookmark_success);
        if (catalogFragment != null) {
            catalogFragment.updateBookmarks();
        }
        setBookmarkVisible(true);
    }

    public void onBookmarkDeleted() {
        showToast(R.string.delete_bookmark_success);
        if (catalogFragment != null) {
            catalogFragment.updateBookmarks();
        }
        setBookmarkVisible(false);
    }

    /**
     * Only the settings and the page view are refreshed here; the catalog width changes only
     * through setOrientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ReadConfig.getInstance().refresh();
        if (bookView != null) {
            bookView.refresh();
        }
    }

    /**
     * 判断是否显示下载按钮
     */
    private void checkCopyrightGrant() {
        // Book source 3 hides the download button. Other Books request the catalog; the return
        // value of saveCatalog then sets the button state, and a failed request changes nothing.
        if (book != null && book instanceof Book) {
            if (((Book) book).bookSource == 3) {
                menuView.hideDownloadButton();
            } else {
                // A new presenter is created every time the menu is shown for a Book.
                CatalogPresenter catalogPresenter = new CatalogPresenter();
                catalogPresenter.attachView(new CatalogPresenter.CatalogView() {
                    @Override
                    public void onCatalogLoaded(ICatalog catalog) {
                        boolean hasDownloaded = AudioStorage.getInstance()
                                .saveCatalog((Book) book, (TextCatalog) catalog, 2);
                        setDownloadButton(hasDownloaded);
                    }

                    @Override
                    public void onCatalogFailed() {

                    }
                });
                catalogPresenter.requestCatalog(book);
            }
        }
    }

    /**
     * A tap on the bar hides search; the side buttons call selectFirstPage and selectLastPage, and
     * the middle one opens full-text search. The bar starts hidden.
     */
    private void initGrepViews(View view) {
        grepLayout = view.findViewById(R.id.layout_read_textgrep);
        grepPrevView = view.findViewById(R.id.text_grep_prev);
        grepShowView = view.findViewById(R.id.text_grep_show);
        grepNextView = view.findViewById(R.id.text_grep_next);

        grepLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != readModel) {
                    readModel.hideSearch();
                }
            }
        });
        grepPrevView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != readModel) {
                    readModel.selectFirstPage();
                }
            }
        });
        grepShowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookReadStat.reportTextSearchClick(book);
                if (null != readModel) {
                    readModel.showFullTextSearch();
                }
            }
        });
        grepNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != readModel) {
                    readModel.selectLastPage();
                }
            }
        });

        grepLayout.setVisibility(View.GONE);
    }

    /**
     * 显示内容搜查view
     */
    public void setGrepVisible(boolean visible) {
        if (visible) {
            grepLayout.setVisibility(View.VISIBLE);
        } else {
            grepLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the header chapter title, the footer progress text and the bookmark mark in one call.
     */
    public void setChapterTitle(String chapterTitle, String progress, boolean bookmark) {
        this.chapterNameView.setText(chapterTitle);
        this.progressView.setText(progress);

        setBookmarkVisible(bookmark);
    }

    public void setBookmarkVisible(boolean visible) {
        Logging.d("BookMarkMM", "bookmark = " + visible);
        if (visible) {
            bookmarkView.setVisibility(View.VISIBLE);
        } else {
            bookmarkView.setVisibility(View.GONE);
        }
    }

    /**
     * Skipped before the view exists or after onDestroy. Otherwise it redraws the page status, the
     * clock and the battery icon.
     */
    @Override
    public void onTimeBatteryChanged() {
        if (bookView == null || timeBattery == null) {
            return;
        }
        Logging.d("BookReadFragment", "正在刷新时间和电量");
        bookView.refreshStatus();
        currentTimeView.setText(TimeBatteryHelper.getCurrentTime());

        int scale = TimeBatteryHelper.getBatteryScale();
        int level = TimeBatteryHelper.getBatteryLevel();
        ViewGroup.LayoutParams layoutParams = batteryView.getLayoutParams();
        int width = 0;
        // Fill width is the level scaled into the view's width minus 8 px. Integer maths
        // multiplies before dividing. Example: width 40, level 50, scale 100 gives 50 * 32 / 100 =
        // 16. A scale of 0 gives 0.
        if (scale > 0) {
            width = level * (layoutParams.width - 4 - 4) / scale;
        }
        int color = ReadBackground.getColor(ReadConfig.getReadBackground().getName());
        batteryView.setColor(color);
        batteryView.setLevel(width);
    }

}
