/*
 * Runs the app's home screen: a splash layer, a row of tab buttons, and the tab fragments held in
 * one SparseArray and switched by selectTab. onCreate lets only one instance do the full setup,
 * using the static isRunning flag. It builds the presenter, whose callbacks set up the toolbar and
 * tabs and react to config loading, and it registers the network, event-bus and ad hooks.
 * Dismissing the splash through hideSplashAd leads to onStartupDataReady, which does the
 * post-launch work: permissions, a pending notification message, the login-expiry check, app and
 * flow update checks, and reopening the last book if the reader had crashed. autoOpenCallback,
 * flowDialogShown, configLoaded and splashDismissed carry state between these asynchronous paths,
 * and later launches arrive through onNewIntent.
 */
package com.alnedex.hmreader.app.biz.common.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.CheckUpdateHandler;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.iflytek.lab.dialog.AlertDialog;
import com.iflytek.lab.eventbus.EventBusManager;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.handler.Dispatch;
import com.iflytek.lab.simple.SimpleOnAnimationEndListener;
import com.iflytek.lab.statusbar.ImmersiveStatusBar;
import com.iflytek.lab.util.CommonUtils;
import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.PreferenceUtils;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.util.rx.RxUtils;
import com.iflytek.lab.widget.RotateAnimationTools;
import com.iflytek.mobileapm.agent.instrumentation.Instrumented;
import com.iflytek.mobileapm.agent.tracing.MethodTraceMachine;
import com.iflytek.statssdk.Logger;
import com.iflytek.sunflower.FlowerCollector;
import com.iflytek.sunflower.OnlineConfigListener;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.ad.AdInfo;
import com.alnedex.hmreader.app.ad.AdManager;
import com.alnedex.hmreader.app.ad.listener.AdCallbacks;
import com.alnedex.hmreader.app.ad.listener.AdEventListener;
import com.alnedex.hmreader.app.base.BackEventHandler;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.base.Reloadable;
import com.alnedex.hmreader.app.base.page.PageRefreshable;
import com.alnedex.hmreader.app.base.page.PageVisibleListener;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.IBookProgress;
import com.alnedex.hmreader.app.bean.LocalBook;
import com.alnedex.hmreader.app.bean.Message;
import com.alnedex.hmreader.app.bean.User;
import com.alnedex.hmreader.app.bean.WebBook;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.abtest.IABTestModule;
import com.alnedex.hmreader.app.biz.anchor.ui.AnchorFragment;
import com.alnedex.hmreader.app.biz.book.BookModule;
import com.alnedex.hmreader.app.biz.book.BookReaderLauncher;
import com.alnedex.hmreader.app.biz.book.anchor.manager.AnchorManager;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.remote.BookApi;
import com.alnedex.hmreader.app.biz.book.cover.BookCoverViewFactory;
import com.alnedex.hmreader.app.biz.book.detail.presenter.BookDetailPresenter;
import com.alnedex.hmreader.app.biz.book.detail.view.BookDetailListener;
import com.alnedex.hmreader.app.biz.book.domain.BookDetailInfo;
import com.alnedex.hmreader.app.biz.book.domain.Channel;
import com.alnedex.hmreader.app.biz.book.domain.DiscountInfo;
import com.alnedex.hmreader.app.biz.book.readstat.BookFavorHelper;
import com.alnedex.hmreader.app.biz.book.readstat.BookSrcInfoBuilder;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayerService;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadListenActivity;
import com.alnedex.hmreader.app.biz.book.search.presenter2.HotKeyPresenter;
import com.alnedex.hmreader.app.biz.book.store.ui.StoreFragment;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.common.OnLoggerUidListener;
import com.alnedex.hmreader.app.biz.common.callback.AppUpdateCallback;
import com.alnedex.hmreader.app.biz.common.domain.TabInfo;
import com.alnedex.hmreader.app.biz.common.presenter.MainPresenter;
import com.alnedex.hmreader.app.biz.common.ui.intro.IntroActivity;
import com.alnedex.hmreader.app.biz.config.BookConfigStore;
import com.alnedex.hmreader.app.biz.config.ConfigFlags;
import com.alnedex.hmreader.app.biz.config.ConfigManager;
import com.alnedex.hmreader.app.biz.config.ReadConfig;
import com.alnedex.hmreader.app.ad.loader.ConfigLoader;
import com.alnedex.hmreader.app.biz.keepvoice.info.KeepVoiceInfoProvider;
import com.alnedex.hmreader.app.biz.keepvoice.track.KeepVoiceTracker;
import com.alnedex.hmreader.app.biz.launch.task.LaunchTask;
import com.alnedex.hmreader.app.biz.message.MessageHandlerFactory;
import com.alnedex.hmreader.app.biz.message.domain.MessageData;
import com.alnedex.hmreader.app.biz.message.info.MessageInfoProvider;
import com.alnedex.hmreader.app.biz.message.log.MessageLogger;
import com.alnedex.hmreader.app.biz.shelf.ShelfManager;
import com.alnedex.hmreader.app.biz.shelf.ui.BookShelfFragment;
import com.alnedex.hmreader.app.biz.stat.tracker.PageTracker;
import com.alnedex.hmreader.app.biz.update.UpdateDialogManager;
import com.alnedex.hmreader.app.biz.update.UpdateManager;
import com.alnedex.hmreader.app.biz.update.callback.FlowUpdateCallback;
import com.alnedex.hmreader.app.biz.update.check.AppUpdateChecker;
import com.alnedex.hmreader.app.biz.update.check.FlowUpdateChecker;
import com.alnedex.hmreader.app.biz.update.check.UpdateInfoProvider;
import com.alnedex.hmreader.app.biz.update.domain.FlowMsg;
import com.alnedex.hmreader.app.biz.update.domain.UpdateMsg;
import com.alnedex.hmreader.app.biz.update.repository.remote.FlowRemoteRepository;
import com.alnedex.hmreader.app.biz.update.repository.remote.UpdateRemoteRepository;
import com.alnedex.hmreader.app.biz.user.UserManager;
import com.alnedex.hmreader.app.biz.user.userinfo.UserInfoPrefs;
import com.alnedex.hmreader.app.biz.user.userinfo.manager.UserHistoryCleaner;
import com.alnedex.hmreader.app.biz.user.userinfo.manager.UserInfoManager;
import com.alnedex.hmreader.app.biz.user.userinfo.manager.UserInfoObserver;
import com.alnedex.hmreader.app.biz.user.userinfo.manager.UserInfoProvider;
import com.alnedex.hmreader.app.biz.user.userinfo.ui.MineFragment;
import com.alnedex.hmreader.app.event.GotoVipChannelEvent;
import com.alnedex.hmreader.common.download2.DownloadHelper;
import com.alnedex.hmreader.common.epub.EPubBookFactory;
import com.alnedex.hmreader.common.util.AppInitializer;
import com.alnedex.hmreader.common.util.ExceptionHandler;
import com.alnedex.hmreader.common.util.ReadShelfHelper;
import com.alnedex.hmreader.common.util.StartupHelper;
import com.alnedex.hmreader.common.util.UpgradeDownloader;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 客户端首页
 */
@Instrumented
public class MainActivity extends HMBaseActivity implements View.OnClickListener, View.OnLongClickListener,
        AdCallbacks, AdManager.AdManagerListener, BookShelfFragment.OnAddBookListener, UserInfoObserver {
    /**
     * Tab ids. They are the keys of the fragments SparseArray and the Integer tags on the tab
     * views, so TabInfo.getId() must return these same numbers for onClick and selectTab to find
     * the right tab.
     */
    public static final int HM_FRAG_SHELF = 0;
    public static final int HM_FRAG_STORE = 1;
    public static final int HM_FRAG_MY = 2;
    public static final int HM_FRAG_ANCHOR = 3;
    public static final int GO_TO_INTRO = 2;

    Toolbar toolbar;

    LinearLayout tabLayout;

    ViewGroup splashContainer;

    ImageView splashImage;

    /**
     * Guide overlay that showTabGuide makes visible and positions. selectTab hides it again
     * whenever the anchor tab is chosen.
     */
    View tabGuideView;

    /**
     * Filled lazily by getContainer when the ad manager asks for a container, so it is null until
     * then. That is why every other use checks it for null first.
     */
    private LinearLayout adContainer;
    /**
     * Static, so it is shared by every instance in the process. The first instance sets it to true
     * in onCreate, and only a non-duplicate instance resets it in onDestroy, which lets the next
     * launch do the full setup again.
     */
    public static boolean isRunning = false;
    private MainPresenter presenter;
    /**
     * True for an instance that found isRunning already set. onDestroy then skips the global
     * teardown, which still belongs to the first instance.
     */
    private boolean isDuplicateLaunch;
    /**
     * Set once onStartupDataReady has run. checkAutoOpenBook's detail callback merges server data
     * into the book only while this is still false.
     */
    private boolean splashDismissed;
    private View statusBarView;
    /**
     * The tab currently shown. onBackPressed, onActivityResult and getStatisticsPageName2 read it.
     */
    private int currentTabIndex = HM_FRAG_STORE;

    /**
     * The tab requested by the launching intent. setupTabs selects it once the tab views exist,
     * and onNewIntent overwrites it.
     */
    private int fragmentIndex = HM_FRAG_STORE;//默认到商城页
    private boolean flowDialogShown;
    private String updateBookId;
    private int latestChapterId;
    /**
     * Time of the last back press that showed the exit toast. A second press within 1500 ms of it
     * leaves the app.
     */
    private long lastBackPressTime = 0;

    /**
     * Opens the home screen on a given tab and passes a book id and chapter to the shelf.
     * CLEAR_TOP together with SINGLE_TOP lets a running instance receive the extras in onNewIntent
     * instead of a new instance being created. The key.me extra marks intents that onNewIntent
     * acts on.
     */
    public static void start(Context context, int fragment, String bookId, int chapterId) {
        Intent intent = new Intent(context, MainActivity_.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fragment_index", fragment);
        intent.putExtra("update_book_id", bookId);
        intent.putExtra("update_book_latestChapterId", chapterId);
        intent.putExtra("key.me", true);
        context.startActivity(intent);
    }

    /**
     * Brings the home screen forward without clearing the activities above it. No tab or book
     * extras are set, so a running instance that gets it through onNewIntent selects the store tab
     * by default.
     */
    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MainActivity_.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("key.me", true);
        context.startActivity(intent);
    }

    /**
     * 从外部打开，阅读本地书籍
     */
    public static void readBookFromOutter(Context context, String bookpath) {
        // Action code 1 together with a file path. Both onCreate's duplicate path and onNewIntent
        // pass this to handleOpenLocalBookIntent, which opens the file in the reader.
        Intent intent = new Intent(context, MainActivity_.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("key.open.main.action", 1);
        intent.putExtra("key.local.book.path", bookpath);
        intent.putExtra("key.me", true);
        context.startActivity(intent);
    }

    /**
     * The serialised Message is stored by readPendingMessage and handled once the splash is gone.
     */
    public static void startFromNotification(Context context, Message message) {
        Intent intent = new Intent(context, MainActivity_.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("message.info", message);
        intent.putExtra("key.me", true);
        context.startActivity(intent);
    }

    public static void startFromNotification(Context context) {
        Intent intent = new Intent(context, MainActivity_.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("key.me", true);
        context.startActivity(intent);
    }

    /**
     * 显示书城
     */
    public static void showBookStore(Context context) {
        // Action code 2 makes handleShowStoreIntent switch to the store tab when the intent
        // arrives through onNewIntent.
        Intent intent = new Intent(context, MainActivity_.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("key.me", true);
        intent.putExtra("key.open.main.action", 2);
        context.startActivity(intent);
    }

    /**
     * 第三方登录过期时，是否需要重新登录
     */
    private boolean renewLoginRequired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MethodTraceMachine.enterMethod("com/alnedex/hmreader/app/biz/common/ui/MainActivity#onCreate");
        Logging.d("HMAPP-STARTUP", "客户端已经启动");
        // The theme is set before super.onCreate so that the window is created with this theme.
        setTheme(R.style.AppLauncher_AppCompat2);
        super.onCreate(savedInstanceState);

        initAbTest();
        // These connection and update checks run only on devices where the helper reports support,
        // and their result codes are only logged.
        if (IflyHelper.supportHuaweiLoginAndBuy(this)) {
            //华为登录和支付
            HMSAgent.connect(this, new ConnectHandler() {
                @Override
                public void onConnect(int rst) {
                    Logging.d("shuangtao", "HMS connect end:" + rst);
                }
            });
            //华为版本检测
            HMSAgent.checkUpdate(this, new CheckUpdateHandler() {
                @Override
                public void onResult(int rst) {
                    Logging.d("shuangtao", "check app update end:" + rst);
                }
            });
        }

        // adController must exist before message 1 is handled. The handler fires it after 10 *
        // 1000 = 10000 ms and calls adController.loadSplashAd.
        adController = new AdManager(this, this);
        handler.sendEmptyMessageDelayed(1, 10 * 1000);

        MessageLogger.log(this);

        // Defaults are the store tab, a null book id and chapter 0. They matter later in
        // ensureFragment, when the shelf fragment is created.
        fragmentIndex = getIntent().getIntExtra("fragment_index", HM_FRAG_STORE);
        updateBookId = getIntent().getStringExtra("update_book_id");
        latestChapterId = getIntent().getIntExtra("update_book_latestChapterId", 0);

        // A fresh launch reads a pending message from the intent extras, and a recreated one reads
        // it from the saved state. Either bundle may be null, which readPendingMessage tolerates.
        if (savedInstanceState == null)
            readPendingMessage(getIntent().getExtras());
        else
            readPendingMessage(savedInstanceState);

        // A second instance only handles a local-book intent, marks itself as a duplicate and
        // finishes. It never registers the connectivity receiver, so onDestroy skips unregistering
        // it. The trace exit call is needed on this early return as well.
        if (isRunning) {
            //已有实例在运行，不重复执行初始化操作
            handleOpenLocalBookIntent(getIntent());
            this.isDuplicateLaunch = true;
            finish();
            MethodTraceMachine.exitMethod();
            return;
        }

        isRunning = true;
        // The window stays fullscreen while the splash shows. onStartupDataReady clears the flag.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Requests a refresh of the online config. The data this listener receives is ignored
        // here.
        FlowerCollector.updateOnlineConfig(this, new OnlineConfigListener() {
            @Override
            public void onDataReceived(JSONObject data) {

            }
        });

        StartupHelper.init();

        // Registered only by the instance that does the full setup. onDestroy unregisters it when
        // the field is non-null.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = createConnectivityReceiver();
        registerReceiver(connectivityReceiver, intentFilter);

        BookModule.getInstance().setEnabled(true);
        DownloadHelper.init(this);
        presenter = new MainPresenter(this, this);
        presenter.attachView(new MainPresenter.MainViewCallback() {
            @Override
            public void onActionBarReady() {
                setupActionBar();
            }

            @Override
            public void onTabsReady(List<TabInfo> tabInfos) {
                setupTabs(tabInfos);
            }

            @Override
            public void onUserReady() {
                AppModule.getUserModule().getUserId();
            }

            @Override
            public void onReady() {

            }

            // Marks the config as loaded and starts the crash auto-open check. If the splash image
            // is already hidden, it also tells the page-visible fragments now. If not,
            // onConfigFailed tells them later once configLoaded is true.
            @Override
            public void onConfigLoaded(boolean success) {
                configLoaded = true;
                checkAutoOpenOnStart();

                // When the key_favor preference is true, every refreshable tab fragment is
                // refreshed. onIntroNeeded clears the favor data under the same preference before
                // the intro starts.
                if (PreferenceUtils.getInstance().getBoolean("key_favor", false)) {
                    for (PageRefreshable fragment : refreshableFragments) {
                        fragment.onRefresh();
                    }
                }
                if (splashImage != null && splashImage.getVisibility() != View.VISIBLE) {
                    Logging.d("Splash", "系统配置在闪屏消失后请求成功，通知观察者注册弹框运营位");
                    for (PageVisibleListener pageFragment : pageFragments) {
                        pageFragment.onPageVisible();
                    }
                }
                AnchorManager.getInstance().start();
            }

            @Override
            public void onConfigFailed(int errorCode) {
                // errorCode is passed to hideSplashAd as its delay in milliseconds. Any value
                // above zero also hides splashImage after that many ms and delays the fade by the
                // same amount.
                hideSplashAd(errorCode);

                if (configLoaded) {
                    Logging.d("Splash", "系统配置在闪屏消失前请求成功，通知观察者注册弹框运营位");
                    for (PageVisibleListener pageFragment : pageFragments) {
                        pageFragment.onPageVisible();
                    }
                }
            }

            @Override
            public void onIntroNeeded() {
                if (PreferenceUtils.getInstance().getBoolean("key_favor", false)) {
                    BookFavorHelper.clearFavor();
                }
                IntroActivity.start(MainActivity.this);
            }
        });
        presenter.start();
        LaunchTask.run();
        configLoaded = false;//联网系统配置请求成功或失败

        // EventBus registration, which onGotoVipChannelEvent needs. onDestroy unregisters with the
        // same arguments, but only for the non-duplicate instance.
        EventBusManager.register(this, 4);
        MethodTraceMachine.exitMethod();
    }

    /**
     * ABTest 初始化
     */
    private void initAbTest() {
        // With a known logger uid, the AB test module starts at once. Otherwise the same init and
        // query wait until the application reports the uid through its listener.
        final IABTestModule mABTestModule = AppModule.getAbTestModule();
        String uid = Logger.getUid();
        if (StringUtils.isNotBlank(uid)) {
            Logging.e("MainActivity", "ABTEST MainActivity onCreate uid != null");
            mABTestModule.init(HMApp.getApp());
            mABTestModule.queryABTest();

        } else {

            Logging.e("MainActivity", "ABTEST MainActivity onCreate uid == null");
            ((HMApp) getApplication()).setOnGetLoggerUidListener(new OnLoggerUidListener() {
                @Override
                public void onLoggerUid(String uid) {
                    Logging.d("MainActivity", "ABTEST MainActivity onGetLoggerUidSuccess uid = " + uid);
                    mABTestModule.init(HMApp.getApp());
                    mABTestModule.queryABTest();
                }
            });
        }
    }

    private BroadcastReceiver connectivityReceiver;

    /**
     * Only connectivity broadcasts are handled. An intent with no action returns early, because
     * switching on a null String would throw NullPointerException.
     */
    private BroadcastReceiver createConnectivityReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == null)
                    return;

                switch (intent.getAction()) {
                    case ConnectivityManager.CONNECTIVITY_ACTION:
                        // A connected network re-initialises the user module (a visitor
                        // account when there is no user id yet) and reloads config.
                        if (IflyHelper.isConnectNetwork(context)) {
                            AppModule.getUserModule().init(HMApp.getApp());//网络重连
                            new ConfigLoader().load();
                        }
                        break;
                }
            }
        };
    }

    //打开调用过来的本地书籍
    private boolean handleOpenLocalBookIntent(Intent intent) {
        // Returns true only for action 1 with a non-blank path, which lets callers skip their
        // other handling. A blank path or any other action returns false and opens nothing.
        boolean consumed = false;
        if (intent.getIntExtra("key.open.main.action", -1) == 1) {
            String localPath = intent.getStringExtra("key.local.book.path");
            if (!StringUtils.isBlank(localPath)) {
                OpenLocalBookActivity.tryReadBook(this, localPath, new OpenLocalBookActivity.OpenBookCallback() {
                    @Override
                    public void onBookSelected(HMBaseActivity activity, LocalBook book) {
                        BookReadListenActivity.readBookFromLocalSdcard(activity, book, activity.getLogBundle());
                    }
                });

                consumed = true;
            }
        }
        return consumed;
    }

    /**
     * Returns true and selects the store tab only for action 2. Any other value, including the
     * default -1, returns false so the caller goes on.
     */
    private boolean handleShowStoreIntent(Intent intent) {
        boolean consumed = true;
        if (intent.getIntExtra("key.open.main.action", -1) != 2) {
            consumed = false;
        } else {
            selectTab(HM_FRAG_STORE);
        }
        return consumed;
    }

    /**
     * Only intents with key.me are processed. A local-book intent wins first, then a show-store
     * intent. Otherwise the tab and book extras are read again: for example, start(ctx,
     * HM_FRAG_SHELF, "b1", 12) sets fragmentIndex 0, moves the shelf to book b1, chapter 12, and
     * selects the shelf. A null bundle keeps the previous fragmentIndex.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Logging.d("MainActivity", "onNewIntent()");
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("key.me", false)) {
            if (!handleOpenLocalBookIntent(intent) && !handleShowStoreIntent(intent)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    fragmentIndex = bundle.getInt("fragment_index", HM_FRAG_STORE);
                    updateBookId = bundle.getString("update_book_id");
                    // Bundle.getInt with no default gives 0 when the extra is missing, like the
                    // default in onCreate.
                    latestChapterId = bundle.getInt("update_book_latestChapterId");
                    if (shelfFragment != null) {
                        shelfFragment.updateBookPosition(updateBookId, latestChapterId);
                    }
                }

                selectTab(fragmentIndex);
                readPendingMessage(intent.getExtras());
            }
        }
    }

    private void setupActionBar() {
        setSupportActionBar(toolbar);
    }

    /**
     * Does nothing while the splash container is missing or visible. onStartupDataReady sets the
     * container to GONE before calling this, so the styling applies only after the splash.
     */
    @Override
    protected void setImmersiveStatusBar() {
        //闪屏未隐藏时不设置状态栏
        if (splashContainer == null || splashContainer.getVisibility() == View.VISIBLE) {
            return;
        }
        if (ConfigFlags.isImmersiveStatusBar()) {
            // The status bar spacer is looked up and resized to the system status bar height only
            // once. Later calls reuse statusBarView.
            if (statusBarView == null) {
                statusBarView = findViewById(R.id.status_view);

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) statusBarView.getLayoutParams();
                layoutParams.height = CommonUtils.getStatusBarHeight(this);
                statusBarView.setLayoutParams(layoutParams);
            }
            ImmersiveStatusBar.setStatusBarStyle(getWindow(), statusBarView, Color.TRANSPARENT, true, true, true, false, false);
        } else {
            super.setImmersiveStatusBar();
        }
    }

    /**
     * Rebuilds the tab row from scratch. Each shown TabInfo becomes an equal-width view (width 0,
     * weight 1) tagged with its id. Null or hidden entries are skipped. The quick-read view
     * follows list index 1 when that entry is shown: with four shown entries the row has five
     * children, and the quick-read view is child 2.
     */
    private void setupTabs(List<TabInfo> tabInfos) {
        if (tabLayout != null) {
            tabLayout.removeAllViews();
        }
        if (ListUtils.isNotEmpty(tabInfos)) {
            for (int i = 0; i < tabInfos.size(); i++) {
                TabInfo tabInfo = tabInfos.get(i);
                if (tabInfo != null && tabInfo.isShow()) {
                    View itemView = LayoutInflater.from(this).inflate(R.layout.tab_item, tabLayout, false);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                    itemView.setLayoutParams(layoutParams);
                    itemView.setOnClickListener(this);
                    itemView.setOnLongClickListener(this);
                    itemView.setTag(tabInfo.getId());

                    ImageView imageView = ((ImageView) itemView.findViewById(R.id.tabImageView));
                    // getIdentifier looks up the drawable by the name in TabInfo.getBackground()
                    // inside the app package and returns 0 when no such resource exists.
                    int resId = getResources().getIdentifier(tabInfo.getBackground(), "drawable", IflyHelper.getPackageName());
                    if (StringUtils.isNotBlank(tabInfo.getName())) {
                        imageView.setImageResource(resId);
                    }

                    final TextView tabText = (TextView) itemView.findViewById(R.id.tabText);
                    if (tabInfo.isTextShow()) {
                        tabText.setVisibility(View.VISIBLE);
                        tabText.setText(tabInfo.getName());
                    } else {
                        tabText.setVisibility(View.GONE);
                    }
                    tabLayout.addView(itemView);

                    // The quick-read view has no tag, so selectTab skips it when highlighting and
                    // onClick never treats it as a tab.
                    if (i == 1) {//快速阅读入口
                        View quickReadView = createQuickReadView();
                        quickReadView.setLayoutParams(layoutParams);
                        tabLayout.addView(quickReadView);
                    }
                }
            }
            // The guide and the first tab selection run only when there are tabs. The user-info
            // observers are registered either way.
            showTabGuide();
            selectTab(fragmentIndex);
        }

        initUserInfoObservers();
    }

    /**
     * 快速听书入口
     */
    private ViewGroup quickReadContainer;
    /**
     * The spinning animation of the listening cover currently shown. It is stopped before the
     * cover is rebuilt, and onPlayStateChanged starts or stops it.
     */
    private RotateAnimationTools rotateAnimationTools;

    /**
     * The view is inflated against tabLayout only for its layout params and is not attached here.
     * setupTabs adds it. The cover loads asynchronously after that.
     */
    private View createQuickReadView() {
        quickReadContainer = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.layout_quick_read_listen, tabLayout, false);
        loadQuickReadCover();
        return quickReadContainer;
    }

    /**
     * Fills the quick-read slot from the stored current book. A null book changes nothing, and a
     * book with no progress has its cover cleared with no cover added and no new click action. A
     * read-type book gets a static cover with the pause icon hidden. Other books get a listening
     * cover that spins while the player is playing, and otherwise shows the pause icon. A load
     * error clears the cover, shows the empty-record view and makes a click start quick play.
     */
    @SuppressLint("CheckResult")
    private void loadQuickReadCover() {
        BookConfigStore.getInstance().loadCurrentBook().subscribe(new Consumer<IBook>() {
            @Override
            public void accept(IBook book) throws Exception {
                if (book != null) {
                    Logging.d("djtang", book.getName());

                    final RelativeLayout cover = (RelativeLayout) quickReadContainer.findViewById(R.id.cover);
                    final View emptyRecord = quickReadContainer.findViewById(R.id.empty_record);
                    emptyRecord.setVisibility(View.GONE);
                    final View pause = quickReadContainer.findViewById(R.id.image_pause);
                    //防止cover View多次setupCover后，disc没有停止
                    if (rotateAnimationTools != null) {
                        rotateAnimationTools.stopRotate();
                    }
                    cover.removeAllViews();


                    final IBookProgress progress = book.getProgress();
                    if (progress != null) {
                        if (progress.getReadType() == Book.BOOK_READ_TYPE_READ) {
                            Logging.d("djtang", "看书");
                            View coverView = BookCoverViewFactory.createReadCover(context, book);
                            cover.addView(coverView);
                            pause.setVisibility(View.GONE);//看书时不显示暂停图标
                        } else {
                            Logging.d("djtang", "听书");
                            View coverView = BookCoverViewFactory.createListenCover(context, book);
                            cover.addView(coverView);
                            PlayerService tPlayer = HMApp.getPlayer();
                            if (tPlayer != null && tPlayer.isPlaying()) {

                                pause.setVisibility(View.GONE); //设置暂停的view
                                if (coverView != null) {
                                    // A new animation object is made for each listening cover
                                    // while playing. The stop call above only reaches the one from
                                    // the previous call.
                                    rotateAnimationTools = new RotateAnimationTools(coverView);
                                }
                                if (rotateAnimationTools != null) {
                                    rotateAnimationTools.startRotate();//转圈
                                    Logging.d("djtang", "正在听书，旋转");
                                }
                            } else {
                                pause.setVisibility(View.VISIBLE);
                                if (rotateAnimationTools != null) {
                                    Logging.d("djtang", "没有在听，停止旋转");
                                    rotateAnimationTools.stopRotate();
                                }
                            }
                        }

                        quickReadContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // progress is the final value captured from this load. Its read
                                // type is checked when the click happens, and it decides between
                                // the reader and quick play.
                                if (progress.getReadType() == Book.BOOK_READ_TYPE_READ) {
                                    BookReadListenActivity.readBook(context, book, "from_bookshelf", getLogBundle());
                                } else {
                                    quickPlay();
                                }
                            }
                        });
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                final RelativeLayout cover = (RelativeLayout) quickReadContainer.findViewById(R.id.cover);
                cover.removeAllViews();
                if (rotateAnimationTools != null) {
                    rotateAnimationTools.stopRotate();
                }
                final View emptyRecord = quickReadContainer.findViewById(R.id.empty_record);
                emptyRecord.setVisibility(View.VISIBLE);
                quickReadContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        quickPlay();
                    }
                });
            }
        });
    }

    /**
     * 需要时展示标签引导蒙层
     */
    private void showTabGuide() {
        // The guide is marked as shown before it appears, so it is recorded even if the user never
        // taps it.
        if (AppModule.getTabGuideModule().isNeedShowTabGuide(context)) {
            AppModule.getTabGuideModule().markTabGuideShown(context);
            KeepVoiceTracker.logTabGuideShow();
            tabGuideView.setVisibility(View.VISIBLE);
            // Posted so that it runs after layout, when widths and window positions are known. It
            // works only when the row has more than four children, and it centres the guide over
            // the icon of child 3. Example: icon at x 540, icon width 60, guide width 200 gives
            // leftMargin 540 - 100 + 30 = 470.
            tabGuideView.post(new Runnable() {
                @Override
                public void run() {
                    if (tabLayout.getChildCount() > 4) {
                        View voiceTab = tabLayout.getChildAt(3);
                        if (voiceTab != null) {
                            View imageIcon = voiceTab.findViewById(R.id.tabImageView);
                            if (imageIcon != null) {
                                int[] location = new int[2];
                                imageIcon.getLocationInWindow(location);
                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tabGuideView.getLayoutParams();
                                params.leftMargin = location[0] - tabGuideView.getWidth() / 2 + imageIcon.getWidth() / 2;
                                tabGuideView.setLayoutParams(params);
                            }
                        }
                    }
                }
            });
            tabGuideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KeepVoiceTracker.logTabGuideClick();
                    selectTab(HM_FRAG_ANCHOR);
                }
            });
        }
    }

    /**
     * 注册消息、升级和声音标签的用户信息提供者，并刷新
     */
    private void initUserInfoObservers() {
        // Three providers are registered with this activity as their observer and then refreshed.
        // onDestroy unregisters the activity.
        List<UserInfoProvider> providers = new ArrayList<UserInfoProvider>();
        providers.add(MessageInfoProvider.getProvider());
        providers.add(UpdateInfoProvider.getProvider());
        providers.add(KeepVoiceInfoProvider.getProvider());

        UserInfoManager.getInstance().register(providers, this);
        UserInfoManager.getInstance().refresh();
    }


    @Override
    public void hideToolBar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Collapses the row by setting its height to 0 rather than GONE. showTabLayout restores it to
     * 52 dp, which is 156 px at density 3.
     */
    public void hideTabLayout() {
        if (tabLayout != null) {
            ViewGroup.LayoutParams layoutParams = tabLayout.getLayoutParams();
            layoutParams.height = 0;
            tabLayout.setLayoutParams(layoutParams);
        }
    }

    public void showTabLayout() {
        if (tabLayout != null) {
            ViewGroup.LayoutParams layoutParams = tabLayout.getLayoutParams();
            layoutParams.height = CommonUtils.dp2px(this, 52);
            tabLayout.setLayoutParams(layoutParams);
        }
    }

    public void showToolBar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tab fragments keyed by the HM_FRAG_ constants, each created at most once by ensureFragment.
     * The two lists collect the fragments that must be refreshed or told they are visible.
     */
    private SparseArray<Fragment> fragments = new SparseArray<>();
    private BookShelfFragment shelfFragment;
    private List<PageRefreshable> refreshableFragments = new ArrayList<>();
    private List<PageVisibleListener> pageFragments = new ArrayList<>();

    /**
     * Creates and adds the fragment for an index only when it is missing, in its own transaction.
     * Indexes other than the four constants create nothing. The store fragment must implement both
     * PageRefreshable and PageVisibleListener, and the anchor fragment PageRefreshable, or the
     * casts throw ClassCastException.
     */
    private void ensureFragment(int index) {
        Fragment fragment = fragments.get(index);
        if (fragment == null) {
            if (index == HM_FRAG_SHELF) {
                shelfFragment = ShelfManager.getInstance().createShelfFragment();
                shelfFragment.setOnShelfChangedListener(new BookShelfFragment.OnShelfChangedListener() {
                    @Override
                    public void onShelfChanged() {
                        loadQuickReadCover();
                    }
                });
                // The book id and chapter from the launching intent are given to the shelf when it
                // is created. Later ones are given to it in onNewIntent.
                shelfFragment.updateBookPosition(updateBookId, latestChapterId);
                shelfFragment.setAddBookListener(this);
                fragment = shelfFragment;
            } else if (index == HM_FRAG_STORE) {
                fragment = BookReaderLauncher.getInstance().createStoreFragment(new StoreFragment.ChannelListener() {
                    @Override
                    public void onChannelsLoaded(List<Channel> channelItems) {
                        getStatisticsPageName2();
                    }

                    @Override
                    public void onChannelsFailed(IflyException e) {

                    }
                });
                this.refreshableFragments.add((PageRefreshable) fragment);
                this.pageFragments.add((PageVisibleListener) fragment);
            } else if (index == HM_FRAG_MY) {
                fragment = AppModule.getUserModule().newMineFragment();
            } else if (index == HM_FRAG_ANCHOR) {
                fragment = AnchorFragment.newInstance();
                this.refreshableFragments.add((PageRefreshable) fragment);
            }
            if (fragment != null) {
                fragments.put(index, fragment);
                // Committed before the caller's own transaction, which shows this fragment after
                // it has been added.
                getSupportFragmentManager().beginTransaction().add(R.id.fragment, fragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * The default auto-open action, used when checkAutoOpenOnStart has not installed another. It
     * acts only after a crash during reading or listening: it reloads the current book on the main
     * thread and passes it to autoOpenBook. autoOpenBook sets the field to null when it opens a
     * book, so later triggers such as dialog clicks do nothing.
     */
    private AutoOpenCallback autoOpenCallback = new AutoOpenCallback() {
        @SuppressLint("CheckResult")
        @Override
        public void onAutoOpenReady(final boolean configReady) {
            if (BookReadListenActivity.isCrashedWhenReadOrListen()) {
                BookConfigStore.getInstance().loadCurrentBook().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<IBook>() {
                    @Override
                    public void accept(IBook iBook) throws Exception {
                        onBook(iBook);
                    }


                    public void onBook(final IBook book) throws Exception {
                        autoOpenBook(book, configReady);
                    }
                }, RxUtils.doNothong());
            }
        }
    };

    /**
     * A delay above zero hides splashImage after that many ms. The container then fades from alpha
     * 1 to 0 and scales to 1.2 times about its centre over 500 ms, starting after the same delay.
     * Example: delay 2000 hides the image at 2000 ms and runs the fade from 2000 to 2500 ms. If
     * the container is already hidden, the startup work runs at once. Exceptions are only logged.
     */
    private void hideSplashAd(int delay) {
        try {
            if (delay > 0) {
                Dispatch.getInstance().postDelayedByUIThread(new Runnable() {
                    @Override
                    public void run() {
                        splashImage.setVisibility(View.GONE);
                    }
                }, delay);
            }
            final AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
            final ScaleAnimation scaleAnim = new ScaleAnimation(1, 1.2f, 1, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            if (splashContainer.getVisibility() == View.VISIBLE) {
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(alphaAnim);
                animationSet.addAnimation(scaleAnim);
                alphaAnim.setInterpolator(new AccelerateInterpolator());
                animationSet.setDuration(500);
                animationSet.setAnimationListener(new SimpleOnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Alpha is set to 0 so that the container does not flash back when the
                        // animation ends.
                        splashContainer.setAlpha(0);
                        onStartupDataReady();
                    }
                });

                animationSet.setStartOffset(delay);
                splashContainer.startAnimation(animationSet);
            } else {
                onStartupDataReady();
            }
        } catch (Exception e) {
            Logging.e("djtang", e.getMessage());
        }
    }

    /**
     * The container is set to GONE before setImmersiveStatusBar, because that method returns early
     * while the splash is visible.
     */
    private void onStartupDataReady() {
        splashContainer.setVisibility(View.GONE);
        if (adContainer != null && adContainer.getVisibility() == View.VISIBLE) {
            adContainer.setVisibility(View.GONE);
        }

        setImmersiveStatusBar();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestStartupPermissions();
        handlePendingMessage();
        splashDismissed = true;

        // Failures in the checks below are reported under one wrapped message. The finally block
        // still runs, so the auto-open step happens even after a failure.
        try {
            //检查第三方登录是否过期
            checkThirdPartyLoginExpired();

            //刷新Tab的Fragment
            for (int i = 0, size = fragments.size(); i < size; i++) {
                int key = fragments.keyAt(i);
                Fragment fragment = fragments.get(key);
                if (fragment instanceof Reloadable) {
                    ((Reloadable) fragment).reload();
                }
            }

            // Online, the app and flow update checks query the server. Offline, they fall back to
            // the last responses cached in preferences.
            if (IflyHelper.isConnectNetwork(this)) {
                new AppUpdateChecker(appUpdateCallback).check();
            } else {
                loadCachedAppUpdate();
            }

            if (IflyHelper.isConnectNetwork(this)) {
                new FlowUpdateChecker(flowUpdateCallback).check();
            } else {
                loadCachedFlowUpdate();
            }

            UserManager.getInstance().refresh(true, null);

            //历史记录清理只执行一次
            if (PreferenceUtils.getInstance().getBoolean("clear_history_record", true)) {
                PreferenceUtils.getInstance().putBoolean("clear_history_record", false);
                UserHistoryCleaner historyCleaner = new UserHistoryCleaner();
                historyCleaner.clear();
            }
        } catch (Exception e) {
            String error = getString(R.string.main_check_update);
            ExceptionHandler.report("error.main", new Exception(error, e));
        } finally {
            // A local-book intent takes priority over reopening a crashed book. configReady true
            // means a shown flow dialog can block the auto-open in autoOpenBook.
            if (!handleOpenLocalBookIntent(getIntent()) && autoOpenCallback != null) {
                autoOpenCallback.onAutoOpenReady(true);
            }
        }
    }

    /**
     * At most one message is held. A newer intent or bundle replaces it, and handlePendingMessage
     * clears it.
     */
    private Message pendingMessage;

    /**
     * Handles the message through the handler chosen for it by the factory, then clears it. The
     * delayed call in onResume therefore cannot handle it twice.
     */
    private void handlePendingMessage() {
        if (pendingMessage != null) {
            Logging.d("MessageModule", "处理消息");
            MessageData messageData = new MessageData();
            messageData.message = pendingMessage;
            MessageHandlerFactory.createHandler(pendingMessage).handleMessage(context, messageData);
            pendingMessage = null;
        }
    }

    /**
     * Stores the Message serialised under message.info. A null bundle or missing entry is logged
     * and leaves any earlier pending message in place.
     */
    private void readPendingMessage(Bundle bundle) {
        if (bundle == null) {
            Logging.d("MessageModule", "bundle为null");
            return;
        }
        Message message = (Message) bundle.getSerializable("message.info");
        if (message == null) {
            Logging.d("MessageModule", "bundle为携带的message为null");
            return;
        }
        pendingMessage = message;
    }

    /**
     * Parses the flow message cached in preferences under the flow key. handleFlowUpdate ignores a
     * null result.
     */
    private void loadCachedFlowUpdate() {
        handleFlowUpdate(FlowRemoteRepository.parseFlowMsg(PreferenceUtils.getInstance().getString(FlowRemoteRepository.buildFlowKey())));
    }

    /**
     * Downloads the flow package when downloading is switched on, Wi-Fi is connected, and the file
     * is neither downloaded nor installed. Otherwise, if it is downloaded or installed, it shows a
     * dialog: mode 1 can be dismissed and then runs auto-open, mode 2 is forced. Example: download
     * switched on over mobile data, not downloaded, not installed: neither branch runs and nothing
     * is shown.
     */
    private void handleFlowUpdate(FlowMsg flowMsg) {
        if (null != flowMsg) {
            try {
                String flowFileName = FlowRemoteRepository.buildFileName(flowMsg);
                String flowFileVersion = FlowRemoteRepository.buildFileVersion(flowMsg);

                UpgradeDownloader.removeUpgradeFile(context, flowFileName, flowFileVersion);
                boolean downloaded = UpgradeDownloader.isUpgradeDownloaded(context, flowFileName, flowFileVersion);

                boolean installed = IflyHelper.isInstalled(this, flowMsg.getFlowAppPackageName());
                if ((flowMsg.getDownloadIsOpen() == 1) && IflyHelper.isWifiConnect(this)
                        && !downloaded && !installed) {
                    UpgradeDownloader.downloadUpgrade(context, flowFileName, flowFileVersion, false, false);
                } else if (downloaded || installed) {
                    if (flowMsg.getAlertIsOpen() == 1) {
                        // Set before the dialog appears, so that autoOpenBook called with
                        // configReady true skips opening. The dialog's own click calls it with
                        // false, which is allowed.
                        flowDialogShown = true;
                        UpdateManager.getInstance().showFlowDialog(this, flowMsg, new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (autoOpenCallback != null) {
                                    autoOpenCallback.onAutoOpenReady(false);
                                }
                            }
                        });
                    } else if (flowMsg.getAlertIsOpen() == 2) {
                        flowDialogShown = true;
                        UpdateManager.getInstance().showForcedFlowDialog(context, flowMsg);
                    }
                }
            } catch (Exception e) {
                Logging.e("djtang", e.getMessage());
            }
        }
    }

    /**
     * A failed server check falls back to the cached flow message.
     */
    private FlowUpdateCallback flowUpdateCallback = new FlowUpdateCallback() {

        @Override
        public void onFlowUpdate(FlowMsg flowMsg) {
            handleFlowUpdate(flowMsg);
        }

        @Override
        public void onFlowUpdateFailure(IflyException e) {
            loadCachedFlowUpdate();
        }
    };

    /**
     * Acts only on a non-blank cached response whose version code is above the installed one.
     * Example: cached 120 against installed 118 shows the update, while 118 against 118 is
     * ignored.
     */
    private void loadCachedAppUpdate() {
        String updateKey = UpdateRemoteRepository.buildUpdateKey();
        String result = PreferenceUtils.getInstance().getString(updateKey);
        if (!StringUtils.isBlank(result)) {
            UpdateMsg updateMsg = UpdateRemoteRepository.parseUpdateMsg(result);
            if (updateMsg != null && updateMsg.getUpdateVersionCode() > IflyHelper.getVersionCode()) {
                handleAppUpdate(updateMsg);
            }
        }
    }

    /**
     * The remind check comes first. A message marked for reminding gets a dialog that can be
     * dismissed and runs auto-open when clicked. Only a message not marked for reminding can get
     * the forced dialog.
     */
    private void handleAppUpdate(UpdateMsg updateMsg) {
        if (updateMsg != null) {
            UpgradeDownloader.updateDownloadStatus(this,
                    ConfigManager.resolveUrl(updateMsg.getUpdateUrl()),
                    192);
            if (updateMsg.isRemindUpdate()) {
                UpdateDialogManager.getInstance().showUpdateDialog(context, updateMsg, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (autoOpenCallback != null) {
                            autoOpenCallback.onAutoOpenReady(false);
                        }
                    }
                });
            } else if (updateMsg.isFroceUpdate()) {
                UpdateDialogManager.getInstance().showForcedUpdateDialog(context, updateMsg);
            }
        }
    }

    /**
     * Handles only versions newer than the installed one, and then refreshes the registered
     * user-info providers. A failure falls back to the cached response.
     */
    private AppUpdateCallback appUpdateCallback = new AppUpdateCallback() {

        @Override
        public void onUpdateSuccess(UpdateMsg updateMsg) {
            if (updateMsg != null
                    && updateMsg.getUpdateVersionCode() > IflyHelper.getVersionCode()) {
                handleAppUpdate(updateMsg);

                UserInfoManager.getInstance().refresh();
            }
        }

        @Override
        public void onUpdateFailure(IflyException e) {
            loadCachedAppUpdate();
        }
    };

    /**
     * 以弱引用持有 Activity 的 Handler，用于加载广告
     */
    private static class MainHandler extends Handler {

        /**
         * The weak reference means a queued delayed message does not keep a destroyed activity
         * reachable.
         */
        private WeakReference<MainActivity> activityRef;

        MainHandler(MainActivity mainActivity) {
            activityRef = new WeakReference<>(mainActivity);
        }

        /**
         * Message 1 loads the splash ad. onCreate posts it after 10 s, and again when an exit ad
         * closes. It is dropped once the activity has been collected.
         */
        @Override
        public void handleMessage(android.os.Message msg) {
            if (activityRef == null) return;
            MainActivity activity = activityRef.get();
            if (activity == null) return;

            switch (msg.what) {
                case 1:
                    activity.adController.loadSplashAd(activity.adCallback);
                    break;
            }
        }
    }

    private MainHandler handler = new MainHandler(this);


    /**
     * 广告
     */
    private AdEventListener adCallback = new AdEventListener() {

    };

    private AdManager adController;
    /**
     * When non-null, the first back press shows this as an exit ad instead of the exit toast.
     */
    private AdInfo splashAd;

    /**
     * Runs the auto-open step. configReady is true when called from onStartupDataReady and false
     * when called from an update or flow dialog click.
     */
    private interface AutoOpenCallback {
        void onAutoOpenReady(boolean configReady);
    }

    /**
     * True once onConfigLoaded has run. onConfigFailed reads it to decide whether to notify the
     * page-visible fragments.
     */
    private boolean configLoaded;

    /**
     * Only after a crash during reading or listening. A Book goes through checkAutoOpenBook, which
     * may refresh its details first. Any other book type gets a callback right away. Either way
     * the book opens later, when onStartupDataReady or a dialog click calls the callback.
     */
    @SuppressLint("CheckResult")
    private void checkAutoOpenOnStart() {
        if (BookReadListenActivity.isCrashedWhenReadOrListen()) {
            BookConfigStore.getInstance().loadCurrentBook().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<IBook>() {
                @Override
                public void accept(IBook iBook) throws Exception {
                    onBook(iBook);
                }


                public void onBook(final IBook book) throws Exception {
                    if (book instanceof Book) {
                        checkAutoOpenBook((Book) book);
                    } else {
                        autoOpenCallback = new AutoOpenCallback() {
                            @Override
                            public void onAutoOpenReady(boolean configReady) {
                                autoOpenBook(book, configReady);
                            }
                        };
                    }
                }
            }, RxUtils.doNothong());
        }
    }

    /**
     * Does not open for a null book, when auto-jump is turned off, or for a web book. It also does
     * not open when configReady is true and a flow dialog is showing, so with a flow dialog up the
     * startup call does nothing and the dialog click opens the book. Otherwise, after 300 ms, it
     * clears the callback and opens the reader or the player, depending on which one crashed.
     */
    private void autoOpenBook(final IBook book, boolean configReady) {
        if (book == null) {
            return;
        }
        if (!ConfigManager.autoJumpEnabled) {
            Logging.d("MainActivity", "自动跳转到看书或听书页面功能关闭");
        } else if (book instanceof WebBook) {
            Logging.d("MainActivity", "网页书籍不支持自动跳转到看书或听书页面");
        } else if (configReady && flowDialogShown) {
            Logging.d("MainActivity", "导流弹框弹出，不跳转到看书或者听书页面");
        } else {
            Dispatch.getInstance().postDelayedByUIThread(new Runnable() {
                @Override
                public void run() {
                    autoOpenCallback = null;
                    if (BookReadListenActivity.isCrashByRead()) {
                        BookReadListenActivity.readBook(context, book, "from_shortcut", null);
                    } else {
                        BookReadListenActivity.listenBook(context, book, "from_shortcut", null);
                    }
                }
            }, 300);
        }
    }

    /**
     * An invalid book installs nothing and keeps the default callback. Online, the callback is
     * installed after the detail request: a success merges server data only while the splash is
     * showing and is otherwise skipped, and a failure installs the unmerged book. Offline, it is
     * installed at once.
     */
    private void checkAutoOpenBook(final Book book) {
        if (book != null && book.isValid()) {
            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    autoOpenCallback = new AutoOpenCallback() {
                        @Override
                        public void onAutoOpenReady(boolean configReady) {
                            autoOpenBook(book, configReady);
                        }
                    };
                }
            };
            if (IflyHelper.isConnectNetwork(this)) {
                BookDetailPresenter presenter = new BookDetailPresenter(new BookDetailListener() {
                    @Override
                    public void onLoadStart() {

                    }

                    @Override
                    public void onDetailLoaded(BookDetailInfo detailInfo, DiscountInfo discount) {
                        if (!splashDismissed && detailInfo != null && detailInfo.getBook() != null) {
                            BookShelfFragment.mergeBookInfo(book, detailInfo.getBook());
                            task.run();
                        }
                    }

                    @Override
                    public void onDetailFailed(IflyException e) {
                        task.run();
                    }

                    @Override
                    public void onFinished() {

                    }
                });
                presenter.requestDetail(book.getBookId());
            } else {
                task.run();
            }
        }
    }


    /**
     * Tabs are recognised by the R.id.tabItem view id, and their Integer tag is the tab index. A
     * voice-tab click is logged only when that tab is not already current. Choosing the mine tab
     * also notifies the user-info manager.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tabItem:
                int tabIndex = (Integer) view.getTag();
                if (tabIndex == HM_FRAG_ANCHOR && currentTabIndex != tabIndex) {
                    KeepVoiceTracker.logVoiceTabClick();
                }
                selectTab(tabIndex);
                if (tabIndex == HM_FRAG_MY) {
                    UserInfoManager.getInstance().onMineSelected();
                }
                break;
        }
    }

    /**
     * A long press does the same as a click. Returning false leaves the long press unconsumed, so
     * the normal click can still fire when the finger lifts.
     */
    @Override
    public boolean onLongClick(View view) {
        onClick(view);
        return false;
    }

    /**
     * Highlights the tagged view whose tag equals tabIndex, hides every other fragment, makes sure
     * the chosen fragment exists, and shows it in one transaction. tabLayout must already be set,
     * because it is used without a null check.
     */
    private void selectTab(int tabIndex) {
        this.currentTabIndex = tabIndex;
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            View childView = tabLayout.getChildAt(i);
            if (childView.getTag() == null)
                continue;
            // The cast unboxes the tag, so this compares int values rather than Integer
            // references.
            childView.setSelected(tabIndex == (Integer) childView.getTag());
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            int key = fragments.keyAt(i);
            if (tabIndex != key)
                transaction.hide(this.fragments.get(key));
        }
        ensureFragment(tabIndex);
        transaction.show(this.fragments.get(tabIndex));
        transaction.commitAllowingStateLoss();

        if (tabIndex == HM_FRAG_ANCHOR) {
            tabGuideView.setVisibility(View.GONE);
        }
    }

    /**
     * The mine fragment gets a status bar style that differs in one flag. Every other fragment
     * gets the style setImmersiveStatusBar uses. Nothing changes when immersive mode is off.
     */
    public void switchImmersiveStatusBar(Fragment fragment) {
        if (ConfigFlags.isImmersiveStatusBar()) {
            if (fragment instanceof MineFragment) {
                //用户中心特殊处理
                ImmersiveStatusBar.setStatusBarStyle(getWindow(), statusBarView, Color.TRANSPARENT, true, false, true, false, false);
            } else {
                ImmersiveStatusBar.setStatusBarStyle(getWindow(), statusBarView, Color.TRANSPARENT, true, true, true, false, false);
            }
        }
    }

    /**
     * Request 1 is handled only while the shelf tab is current. RESULT_OK, which is -1, refreshes
     * the shelf, and result code 1 shows the feedback toast. Request 2 with RESULT_OK refreshes
     * every refreshable tab fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((currentTabIndex == HM_FRAG_SHELF) && (1 == requestCode)) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Logging.d("MainActivity", "从看书页或听书页返回到书架");
                    ReadShelfHelper.refreshShelf(this);
                    break;
                case 1:
                    showToast(getString(R.string.evaluate_app_feed_success));
                    break;
            }
        } else if (2 == requestCode) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    for (PageRefreshable fragment : refreshableFragments) {
                        fragment.onRefresh();
                    }
                    break;
            }
        }
    }

    public boolean isRenewLogin() {
        return this.renewLoginRequired;
    }

    /**
     * Runs only in debug builds or for one exact version name, while the prompt flag in
     * preferences, default true, is still set and a user is logged in. Stored platform codes 1 and
     * 2 each map to a title and a platform name for renewLogin, and any other code shows nothing.
     * The local user info is deleted as the dialog opens, whatever the user then picks. Only the
     * re-login button clears the flag, so cancelling means the prompt comes back on the next
     * start.
     */
    private void checkThirdPartyLoginExpired() {
        String versionName = IflyHelper.getVersionName();
        //只有调试包或1.5.0版本才提示用户重新登录
        boolean canTips = IflyHelper.isDebug() ? true : (versionName.equals("1.5.0"));
        if (canTips && UserInfoPrefs.getInstance().getBoolean("is.tips.user.to.login", true)
                && AppModule.getUserModule().isLogin()) {
            //探测当前第三方登录是否过期，一般是QQ与微信，过期就提示重新登录
            User user = AppModule.getUserModule().getUser();
            if (user != null) {
                final String platformName = PreferenceUtils.getInstance().getString("third_party_platform_name");
                if (!StringUtils.isBlank(platformName)) {
                    String title = "";
                    boolean isTips = false;
                    String loginPlatformNames = "";

                    if (platformName.equals("1")) {
                        title = "QQ登录已过期";
                        loginPlatformNames = "QQ";
                        isTips = true;
                    } else if (platformName.equals("2")) {
                        title = "微信登录已过期";
                        loginPlatformNames = "Wechat";
                        isTips = true;
                    }

                    if (isTips) {
                        // Set before the dialog appears. isRenewLogin exposes it.
                        renewLoginRequired = true;
                        final String finalLoginPlatformNames = loginPlatformNames;
                        new AlertDialog(this).setTitle(title).setMessage("请重新登录，登录后可查看书架书籍、账户余额").setRightButton("重新登录", new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UserInfoPrefs.getInstance().putBooleanAsync("is.tips.user.to.login", false);
                                AppModule.getUserModule().renewLogin(MainActivity.this, finalLoginPlatformNames);
                            }
                        }).setLeftButton("取消").show();
                        AppModule.getUserModule().deleteUserInfo(user);
                    }
                }
            }
        }
    }

    @Override
    public void showReminder(boolean show) {

    }

    /**
     * Back is ignored while the database migrates, and the shelf tab may consume it first.
     * Otherwise the exit needs two presses 1500 ms apart at most. Example: a press at t=10000
     * shows the toast. A press at 11200 (1200 ms later) exits, while one at 11600 shows the toast
     * again. A lastBackPressTime of 0 makes the first press always show the toast.
     */
    @Override
    public void onBackPressed() {
        if (presenter.isDataMigrating()) {
            Logging.w("MainActivity", "数据库正在迁移数据，不能退出客户端");
            return;
        }
        if (currentTabIndex == HM_FRAG_SHELF) {
            if (shelfFragment != null && shelfFragment.handleBackPressed())
                return;
        }
        if (System.currentTimeMillis() - lastBackPressTime >= 1500) {
            if (splashAd != null) {
                adController.showExitAd(splashAd, new AdManager.AdCloseCallback() {
                    @Override
                    public void onAdClosed() {
                        // After the exit ad closes, message 1 loads the splash ad again.
                        handler.sendEmptyMessage(1);
                    }
                });
            } else {
                showToast(R.string.exit_tip);
                lastBackPressTime = System.currentTimeMillis();
            }
        } else {
            super.onBackPressed();
            exitApp();
        }
    }

    /**
     * Runs from the second back press and from onAdExit. It reports the page path for one
     * particular player state, stops the player service, clears the AB test data and finishes.
     */
    private void exitApp() {
        hideToast();
        PlayerService tPlayer = HMApp.getPlayer();
        if (tPlayer != null && tPlayer.getState() == 4) {
            BookSrcInfoBuilder.reportPagePath(getPagePath());
        }
        HMApp.getApp().stopPlayerService();
        AppModule.getAbTestModule().clearAbTestInfo();
        finish();
    }

    /**
     * Delegates to the current tab fragment when it implements BackEventHandler. Otherwise it
     * returns null.
     */
    @Override
    public String getStatisticsPageName2() {
        Fragment fragment = fragments.get(currentTabIndex);
        if (fragment instanceof BackEventHandler) {
            return ((BackEventHandler) fragment).getStatisticsPageName2();
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once the splash is gone, a pending message left by a recent intent is handled 1000 ms
        // after resuming.
        if (splashContainer == null || splashContainer.getVisibility() != View.VISIBLE) {
            Dispatch.getInstance().postDelayedByUIThread(new Runnable() {
                @Override
                public void run() {
                    handlePendingMessage();
                }
            }, 1000);
        }
        // quickReadContainer exists only after setupTabs has built the quick-read view, so the
        // cover is reloaded only from then on.
        if (quickReadContainer != null) {
            loadQuickReadCover();
        }
    }

    @Override
    public void onAddBookButtonClick() {
        selectTab(HM_FRAG_STORE);
    }

    /**
     * Only on API 23 and above. It asks for just the permissions not yet granted, and asks nothing
     * when both are granted. Request code 0 is the one onRequestPermissionsResult handles.
     */
    private void requestStartupPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            ArrayList<String> perStrings = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                perStrings.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                perStrings.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (perStrings.size() > 0) {
                String[] permissions = new String[perStrings.size()];
                perStrings.toArray(permissions);
                requestPermissions(permissions, 0);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0:
                // Walks the results in step with permissions. An empty array, as when the request
                // is cancelled, does nothing. Only a granted phone-state permission triggers the
                // upload.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
                        if (permissions[i].equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
                            AppModule.getUserModule().uploadIMEI();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Every instance unregisters its observer, detaches the presenter, clears its refreshable
     * list, removes its fragments (ignoring any error) and unregisters its receiver. The
     * process-wide teardown below runs only for the non-duplicate instance, and it resets
     * isRunning.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        UserInfoManager.getInstance().unregister(this);
        if (presenter != null) {
            presenter.detachView();
            presenter = null;
        }

        if (ListUtils.isNotEmpty(refreshableFragments)) {
            refreshableFragments.clear();
        }

        try {
            if (fragments != null && fragments.size() > 0) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                int count = fragments.size();
                for (int i = 0; i < count; i++) {
                    transaction.remove(fragments.valueAt(i));
                }
                transaction.commitAllowingStateLoss();
            }
        } catch (Throwable e) {
        }

        if (connectivityReceiver != null)
            unregisterReceiver(connectivityReceiver);

        if (!isDuplicateLaunch) {//主动创建并正常退出了第一个客户端
            BookApi.release();
            isRunning = false;
            PreferenceUtils.getInstance().putString("temp_user_avatar", "");
            AnchorManager.getInstance().stop();
            AppModule.getSyncModule().release();

            EPubBookFactory.release();
            ReadConfig.release();
            HotKeyPresenter.release();
            EventBusManager.unregister(this, 4);
            AppInitializer.release(this);
            // The image memory caches are cleared so that bitmaps do not outlive the home screen.
            Fresco.getImagePipeline().clearMemoryCaches();
            Fresco.getImagePipelineFactory().getBitmapCountingMemoryCache().clear();
            if (adController != null) {
                adController.release();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTracker.getInstance().onPause();
    }

    /**
     * The shelf is refreshed only while its fragment is attached. The quick-read disc follows the
     * player: it spins and hides the pause icon while playing, and stops and shows the pause icon
     * otherwise. rotateAnimationTools is only created inside loadQuickReadCover, so
     * quickReadContainer is set whenever it is non-null.
     */
    @Override
    protected void onPlayStateChanged(int playerStatus) {
        super.onPlayStateChanged(playerStatus);
        if (shelfFragment != null && shelfFragment.isAdded()) {
            shelfFragment.refreshAdapter(playerStatus);
        }
        if (rotateAnimationTools != null) {
            PlayerService tPlayer = HMApp.getPlayer();
            boolean isPlaying = tPlayer != null && tPlayer.isPlaying();
            if (isPlaying) {
                rotateAnimationTools.startRotate();
            } else {
                rotateAnimationTools.stopRotate();
            }
            View pause = quickReadContainer.findViewById(R.id.image_pause);
            if (pause != null) {
                pause.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * The ad container becomes visible only while the splash is still showing. Otherwise the event
     * is just logged.
     */
    public void onSplashAdPresent(int adType) {
        if (splashContainer.getVisibility() != View.VISIBLE) {
            Logging.d("advert", "闪屏广告容器View已经隐藏了");
        } else {
            if (adContainer != null) {
                adContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    public void onSplashAdClicked(int adType) {

    }

    /**
     * A delay of 0 starts the splash fade at once.
     */
    public void onSplashAdDismissed(int adType) {
        hideSplashAd(0);

        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAdExit() {
        exitApp();
    }

    public void onAdLoadSuccess(int adType, AdInfo adInfo) {

    }

    public void onAdLoadFailed(int adType, int errorCode, String message) {
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the ViewStub and keeps the result. A stub inflates only once and then leaves the
     * layout, so this is meant to be called one time.
     */
    @Override
    public LinearLayout getContainer() {
        adContainer = (LinearLayout) ((ViewStub) findViewById(R.id.ad_container_viewstub)).inflate();
        return adContainer;
    }

    /**
     * Delivered on the main thread. It switches to the store tab and passes the event data to the
     * store fragment when that fragment is a StoreFragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotoVipChannelEvent(GotoVipChannelEvent msg) {
        ensureFragment(HM_FRAG_STORE);
        selectTab(HM_FRAG_STORE);

        Fragment fragment = fragments.get(HM_FRAG_STORE);
        if (fragment instanceof StoreFragment) {
            ((StoreFragment) fragment).showVipChannel(msg.data);
        }
    }

}
