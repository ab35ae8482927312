/*
 * Application subclass that runs per-process startup for the reader. It checks the current process
 * name. The main process gets the full setup: player service binding, speech synthesis, crash
 * reporting, image loading, ads, permissions, skins, and fragment and activity trackers. A process
 * named with ":declare" gets only lifecycle listeners, the stats logger and performance
 * monitoring, while download and message-module setup run in every process that passes the
 * leak-analyzer check. Startup also clears obsolete offline .jet files and previously downloaded
 * book audio, using preference keys as run-once markers, and the static app reference set in
 * onCreate backs getApp and getPlayer.
 */
package com.alnedex.hmreader.app.biz.common;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.huawei.android.hms.agent.HMSAgent;
import com.iflytek.drip.DripPay;
import com.iflytek.drip.DripPayConfig;
import com.iflytek.drip.exception.DripPayException;
import com.iflytek.drip.filetransfersdk.http.volley.DownloadMgrCreator;
import com.iflytek.drip.filetransfersdk.http.volley.DownloadMgrParams;
import com.iflytek.lab.IflyApplication;
import com.iflytek.lab.download2.DownloadTask;
import com.iflytek.lab.download2.DownloadTaskManager;
import com.iflytek.lab.handler.Dispatch;
import com.iflytek.lab.skin.SkinManager;
import com.iflytek.lab.util.CommonExecutor;
import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.PreferenceUtils;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.mobileapm.agent.MobileApmAgent;
import com.iflytek.statssdk.Logger;
import com.iflytek.statssdk.interfaces.ILogConfiguration;
import com.iflytek.statssdk.interfaces.IStatsDataInterface;
import com.iflytek.sunflower.FlowerCollector;
import com.iflytek.ys.common.speech.SynthesizerFactory;
import com.iflytek.ys.common.speech.entities.TTSEngineConfig;
import com.iflytek.ys.common.speech.interfaces.IAudioProcessor;
import com.iflytek.ys.common.speech.interfaces.ISynthesizer;
import com.iflytek.ys.core.util.system.IflyEnviroment;
import com.mob.MobSDK;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.AppState;
import com.alnedex.hmreader.app.ad.AdLoader;
import com.alnedex.hmreader.app.bean.AudioDownloadRecord;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.crash.CrashReporter;
import com.alnedex.hmreader.app.biz.book.callback.BookActivityCallback;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayerService;
import com.alnedex.hmreader.app.biz.speech.log.SynthesizerLogCallback;
import com.alnedex.hmreader.app.biz.speech.audio.AudioProcessorFactory;
import com.alnedex.hmreader.app.biz.config.ReadConfig;
import com.alnedex.hmreader.app.biz.converter.ConverterFragmentCallback;
import com.alnedex.hmreader.app.biz.converter.message.MessageConverter;
import com.alnedex.hmreader.app.biz.message.IMessageModule;
import com.alnedex.hmreader.app.biz.message.MessageHandler;
import com.alnedex.hmreader.app.biz.message.MessageHandlerFactory;
import com.alnedex.hmreader.app.biz.message.UserTypeMessageFilter;
import com.alnedex.hmreader.app.biz.message.domain.MessageData;
import com.alnedex.hmreader.app.biz.message.impl.ActivityLifecycleTracker;
import com.alnedex.hmreader.app.biz.nightmode.NightModeManager;
import com.alnedex.hmreader.app.biz.nightmode.handler.ButtonSkinHandler;
import com.alnedex.hmreader.app.biz.nightmode.handler.ShadowSkinHandler;
import com.alnedex.hmreader.app.biz.nightmode.handler.TabSelectedColorHandler;
import com.alnedex.hmreader.app.biz.nightmode.handler.TabTextColorHandler;
import com.alnedex.hmreader.app.biz.user.download.db.DownloadRecordStore;
import com.alnedex.hmreader.common.storage.AudioStorage;
import com.alnedex.hmreader.common.permission.PermissionManager;
import com.alnedex.hmreader.common.util.AppInitializer;
import com.alnedex.hmreader.common.util.ExceptionHandler;
import com.squareup.leakcanary.LeakCanary;
import com.tencent.bugly.beta.Beta;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

import org.greenrobot.greendao.DaoLog;
import org.greenrobot.greendao.query.QueryBuilder;

public class HMApp extends IflyApplication {

    public static final String STARTUP_TAG = "HMAPP-STARTUP";
    /**
     * Assigned in onCreate, so getApp returns null and getPlayer cannot work until the application
     * has been created.
     */
    private static HMApp app;
    private static final String TAG = "HMApp";
    /**
     * Preference key holding the newline-separated absolute paths queued by addInvalidJetFile.
     */
    private static final String KEY_INVALID_JET_FILES = "key.invalid.jet.files";
    /**
     * Stores the jet-file version last cleaned up; any stored value other than
     * VALID_ANCHOR_JET_FILE_VERSION, including the default 0 on a first launch, triggers the full
     * wipe in removeAllOfflineJetsIfNeeded.
     */
    private static final String KEY_NEED_REMOVE_OFFLINE_ANCHORS = "key.need.remove.offline.anchors";
    /**
     * Holds 1 once downloaded book audio has been fully removed, which stops the cleanup from
     * running again.
     */
    private static final String KEY_DOWNLOADED_AUDIO_REMOVED = "key.downloaded.audio.removed";
    /**
     * Raising this value makes the next launch wipe all .jet files again, because the stored
     * marker will no longer match.
     */
    private static final int VALID_ANCHOR_JET_FILE_VERSION = 1;
    /**
     * Shared by bindPlayerService and stopPlayerService so that unbind uses the same connection
     * object that was bound.
     */
    private ServiceConnection conn = new PlayerServiceConnection();
    /**
     * Set true by the connection callback before the binder cast, and cleared on disconnect and in
     * stopPlayerService.
     */
    private boolean isBindService;
    /**
     * Filled asynchronously in onServiceConnected, so it stays null until a bind completes.
     */
    private PlayerService playerService;
    private Resources resources;

    /**
     * Read at the moment the stats logger reports its uid, so a listener set after onCreate still
     * receives any uid delivered later.
     */
    private OnLoggerUidListener onGetLoggerUidListener;

    public void setOnGetLoggerUidListener(OnLoggerUidListener onGetLoggerUidListener) {
        this.onGetLoggerUidListener = onGetLoggerUidListener;
    }

    public HMApp() {
        Logging.d(STARTUP_TAG, "HMApp被创建: " + this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logging.i(TAG, "ABTEST HMApp onCreate");
        // Assigned before the rest of startup so that code called during initialization can
        // already reach the instance through getApp.
        app = this;

        // This runs before the leak-analyzer check, so the HMS agent is initialized in the
        // analyzer process too.
        if (IflyHelper.supportHuaweiLoginAndBuy(this)) {
            // 华为paysdk
            HMSAgent.init(this);
        }

        // The leak analyzer runs in its own process; returning here skips all other startup in
        // that process.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }
        LeakCanary.install(this);

        // Android names secondary processes "package:suffix", so a name without a colon means the
        // main process; the checks below rely on this.
        String processName = IflyHelper.getCurrentProcessName(this);
        Logging.d(TAG, "进程启动: " + processName);

        // The jet cleanup runs synchronously on this thread, while the audio cleanup right after
        // it is queued on CommonExecutor and finishes later.
        removeAllOfflineJetsIfNeeded();
        removeAllDownloadedAudioFilesIfNeed();

        // 支付SDK设置
        setPayConfig();

        // 统计配置
        FlowerCollector.setDebugMode(IflyHelper.isDebug());
        FlowerCollector.setCollectWfEnable(true);
        FlowerCollector.openPageMode(true);
        FlowerCollector.setChannel(IflyHelper.getChannel(this));

        // 启动Dispatch
        Dispatch.getInstance();

        // hmlog初始化
        Logger.setDebugable(IflyHelper.isDebug());

        // Both the main process and the ":declare" process get the lifecycle listeners, stats
        // logger and performance monitor; other secondary processes skip them. A null process name
        // skips all three process-specific blocks.
        if (processName != null && (!processName.contains(":") || processName.contains(":declare"))) {
            // 在主进程和declare进程创建的回调
            addActivityLifecycleCB(new ActivityStateListener());
            addFragmentLifecycleCallback(new FragmentStateListener());
            // 在主进程创建的回调
            if (!processName.contains(":")) {
                addActivityLifecycleCB(new BookActivityCallback());
            }
            // The anonymous interface asks for real-time logging and forwards the uid to
            // onGetLoggerUidListener; the other two callbacks do nothing.
            Logger.init(getApplicationContext(), new IStatsDataInterface() {

                @Override
                public boolean isActiveLogRealTime() {
                    return true;
                }

                @Override
                public void onUid(String uid) {
                    Logging.w("HMApp", "ABTEST HMApp onCreate Logger.init s =" + uid);
                    if (onGetLoggerUidListener != null)
                        onGetLoggerUidListener.onLoggerUid(uid);
                }

                @Override
                public void onLoggerInitCompleted() {

                }

                @Override
                public void initConfig(Context context, ILogConfiguration logConfiguration) {

                }
            });

            initAppPerformanceMonitor();
        }

        // Only the main process binds the player, builds the synthesizer and initializes the
        // UI-related SDKs.
        if (processName != null && !processName.contains(":")) {
            bindPlayerService();

            Logging.setEnabled(true);

            // 语音合成引擎
            createSynthesize(this);

            initCrashSdk();

            // Fresco初始化
            Fresco.initialize(this);

            // Heavier setup continues off the main thread, so the steps that follow do not wait
            // for it.
            initInBackground();

            initAdConfig();

            PermissionManager.init(this);

            initSkin();
        }

        // These two steps run in every process that reaches this point, not only in the main one.
        initDownloadInfo();

        initMessageModule();

        // The listener is set on the tracker before the tracker is registered, so its first
        // activity event already reaches the MessageConverter.
        if (processName != null && !processName.contains(":")) {
            registerFragmentCallbacks();
            addActivityLifecycleCB(AppState.getInstance());
            ActivityLifecycleTracker instance = ActivityLifecycleTracker.getInstance();
            instance.setListener(new MessageConverter());
            addActivityLifecycleCB(instance);

            initX5WebView();
        }
    }

    private void initSkin() {
        SkinManager.getInstance().init(this);
        // Maps the custom skin attribute names to their handlers; the mode switch below then
        // applies day or night mode according to the saved reading setting.
        SkinManager.getInstance().registerSkinAttrHandler("draweeShadow", new ShadowSkinHandler())
                .registerSkinAttrHandler("xTabSelectedTextColor", new TabSelectedColorHandler())
                .registerSkinAttrHandler("xTabTextColor", new TabTextColorHandler())
                .registerSkinAttrHandler("button", new ButtonSkinHandler());

        if (ReadConfig.isNightMode(this)) {
            Logging.d(TAG, "initSkin() change to night mode");
            NightModeManager.getInstance().enableNightMode();
        } else {
            Logging.d(TAG, "initSkin() change to day mode");
            NightModeManager.getInstance().enableDayMode();
        }
    }

    /**
     * Order matters here: the factory and the environment are initialized before the engine is
     * created. The engine's own init runs last, after its log callback and audio processor are
     * attached. The user id is read only once, at startup.
     */
    private static void createSynthesize(final Context context) {
        // 初始化语音合成引擎工厂
        SynthesizerFactory.setLogEnable(IflyHelper.hasLog());
        SynthesizerFactory.init(context);

        // 初始化iflyenviroment
        IflyEnviroment.initEnviroment(context);

        // 配置语音合成引擎
        final TTSEngineConfig config = new TTSEngineConfig();
        config.setDownloadFrom(String.valueOf(IflyHelper.getChannelId(context)));
        config.setTimeout(10000);
        config.setMscAppId(context.getString(R.string.iflytek_app_id_for_msc));
        config.setDripMscAppId("YOUR_DRIP_MSC_APP_ID");

        /**IP和port**/
        config.setMSCServerUrl("http://speech-api.example:1028/index.htm");
        config.setDripServerUrl("tts-server.example:80");

        config.setUid(AppModule.getUserModule().getUserId());
        ISynthesizer synth = SynthesizerFactory.createSynthesize(context, config);
        synth.setLogCallback(new SynthesizerLogCallback());

        // Each synthesized buffer passes through the processor from AudioProcessorFactory, which
        // is looked up again on every call.
        synth.setAudioProcessor(new IAudioProcessor() {
            @Override
            public byte[] process(byte[] bytes) {
                return AudioProcessorFactory.getInstance(context).process(bytes);
            }
        });
        // 初始化语音合成引擎
        synth.init();
    }

    private void initCrashSdk() {
        // Channel and user id are set on the reporter before init is called.
        CrashReporter.getInstance().setChannel(String.valueOf(IflyHelper.getChannelId(this))).setUserId(AppModule
                .getUserModule().getUserId()).init(this);
    }

    private void initX5WebView() {
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls onTerminate only in emulated environments, so this teardown rarely runs on
        // devices. Its channel-name test is separate from the supportHuaweiLoginAndBuy check used
        // in onCreate.
        if (IflyHelper.getChannel(this).equals("huawei") || IflyHelper.getChannel(this).equals("ceshi")) {
            HMSAgent.destroy();
        }
    }

    private void registerFragmentCallbacks() {
        addFragmentLifecycleCallback(new ConverterFragmentCallback());
    }

    /**
     * Starting the service before binding makes it a started service, so it survives an unbind
     * until stopSelf is called. Every Throwable is swallowed, which leaves playerService null.
     */
    private void bindPlayerService() {
        try {
            Intent intent = new Intent(this, PlayerService.getServiceClass());
            startService(intent);
            if (conn == null) {
                conn = new PlayerServiceConnection();
            }
            bindService(intent, conn, Context.BIND_AUTO_CREATE);
        } catch (Throwable e) {
        }
    }

    /**
     * Releases the player, unbinds and then calls stopSelf; a service that is both started and
     * bound is not destroyed until both have happened. If unbindService throws, for example when
     * no binding exists, the later steps are skipped and the exception goes to ExceptionHandler.
     */
    public void stopPlayerService() {
        try {
            Logging.d("player-alpha-dev", "stopPlayerService 1");
            if (playerService != null) {
                playerService.release();
            }

            Logging.d("player-alpha-dev", "stopPlayerService 2");

            unbindService(conn);
            isBindService = false;

            Logging.d("player-alpha-dev", "stopPlayerService 3");

            if (playerService != null) {
                playerService.stopSelf();
            }

            playerService = null;
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Binding completes asynchronously, so on a first call this starts bindPlayerService and still
     * returns null; callers must handle a null player.
     */
    public static PlayerService getPlayer() {
        HMApp app = getApp();
        if (app.playerService == null) {
            app.bindPlayerService();
        }
        return app.playerService;
    }

    /**
     * Turns the bind result into the playerService reference that getPlayer and stopPlayerService
     * share.
     */
    private class PlayerServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // The flag is set before the cast; if the binder is not a PlayerBinder, the error
                // is only logged and playerService stays null.
                isBindService = true;
                PlayerService.PlayerBinder binder = (PlayerService.PlayerBinder) service;
                playerService = binder.getService();
            } catch (Throwable e) {
                Logging.e("beta-dev", e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system calls this when the connection is lost; getPlayer then starts a new bind
            // on its next call.
            playerService = null;
            isBindService = false;
        }
    }

    /**
     * The pay SDK is configured from string resources; a DripPayException is logged and startup
     * continues.
     */
    private void setPayConfig() {
        DripPayConfig.Builder builder = new DripPayConfig.Builder();
        builder.setWxAppId(getString(R.string.wxpay_appid));
        builder.setWxPartnerId(getString(R.string.wxpay_partnerid));
        //设置调试模式
        builder.setDebugMode(IflyHelper.isDebug());
        DripPayConfig payConfig = builder.build();

        try {
            DripPay.initialize(this, payConfig);
        } catch (DripPayException e) {
            Logging.e(TAG, "setPayConfig failed", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initInBackground() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs on a pool thread in parallel with the rest of onCreate, which does not wait
                // for it.
                AppInitializer.init(HMApp.this);

                // These flags make greenDAO query builders log their SQL statements and bound
                // values.
                QueryBuilder.LOG_SQL = true; // 打印执行sql语句
                QueryBuilder.LOG_VALUES = true; // 打印sql语句中的参数值
                DaoLog.isLoggable(3);

                MobSDK.init(HMApp.this);

                // 清理本地数据
                PreferenceUtils.getInstance().putBoolean("warning_when_play_use_cellular", true);

                // The cellular-playback warning flag set just above is reset to true on every
                // launch. Any task still in the downloading state from an earlier run is deleted
                // here, and failures are ignored so that the rest of the task is unaffected.
                try {
                    DownloadTaskManager instance = DownloadTaskManager.getInstance(app);
                    List<DownloadTask> downloadingTask = instance.getDownloadingTask();
                    if (!ListUtils.isEmpty(downloadingTask)) {
                        for (DownloadTask task : downloadingTask) {
                            instance.deleteDownloadTask(task);
                        }
                    }
                } catch (Exception e) {
                }
                return null;
            }
        };

        // On API 11 and above, the pool executor is used because plain execute() there runs tasks
        // one at a time on a shared serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    public static HMApp getApp() {
        return app;
    }

    /**
     * Ad SDK failures are reported to ExceptionHandler instead of stopping startup.
     */
    private void initAdConfig() {
        try {
            AdLoader.initBaiduSdk();
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed in attachBaseContext, before onCreate loads classes from the
        // secondary dex files; the hot-patch hook is installed right after it.
        MultiDex.install(this);
        Beta.installTinker();
    }

    // 记录需要删除的无效jet文件
    public static void addInvalidJetFile(File file) {
        // Null input is ignored.
        if (file == null) {
            return;
        }

        // A path is appended with a leading newline unless the stored text already contains it;
        // for example, adding /a/y.jet to a stored "\n/a/x.jet" gives "\n/a/x.jet\n/a/y.jet". A
        // later launch reads this list in removeInvalidJetsFiles.
        String files = PreferenceUtils.getInstance().getString(KEY_INVALID_JET_FILES);
        String filePath = file.getAbsolutePath();
        if (!files.contains(filePath)) {
            files += ("\n" + filePath);
            PreferenceUtils.getInstance().putString(KEY_INVALID_JET_FILES, files);
        }
    }

    /**
     * Reached only when the jet version marker already matches, so the queued paths are handled on
     * launches after the one-time wipe.
     */
    private void removeInvalidJetsFiles() {
        String files = PreferenceUtils.getInstance().getString(KEY_INVALID_JET_FILES, null);
        if (StringUtils.isBlank(files)) {
            return;
        }

        // Splitting "\n/a/x.jet\n/a/y.jet" yields an empty first entry, which the blank check
        // skips, followed by the two paths.
        String[] filePaths = files.split("\n");
        if (filePaths != null && filePaths.length > 0) {
            for (String filePath : filePaths) {
                if (StringUtils.isBlank(filePath)) {
                    continue;
                }

                Log.d("alpha-dev", "正在删除: " + filePath);
                new File(filePath).delete();
            }
            // The key is removed whether or not each delete succeeded, so failed deletions are not
            // retried.
            PreferenceUtils.getInstance().remove(KEY_INVALID_JET_FILES);
        }
    }

    /**
     * 删除本地老的不兼容的jet文件
     */
    private void removeAllOfflineJetsIfNeeded() {
        int hasRemoved = PreferenceUtils.getInstance().getInt(KEY_NEED_REMOVE_OFFLINE_ANCHORS, 0);
        try {
            // On a first launch the stored default 0 differs from the version, so every .jet file
            // in that audio directory is deleted.
            if (hasRemoved != VALID_ANCHOR_JET_FILE_VERSION) {
                Log.d("alpha-dev", "正在删除老的不兼容的jet文件");
                File[] files = AudioStorage.getInstance().getDirectory(2).listFiles();
                if (ListUtils.isEmpty(files)) {
                    // An empty listing returns early, but the finally block still stores the
                    // version marker.
                    return;
                }

                for (File file : files) {
                    if (file == null || !file.getAbsolutePath().endsWith(".jet") || !file.exists()) {
                        continue;
                    }

                    file.delete();
                }
            } else {
                removeInvalidJetsFiles();
            }
        } finally {
            // Because this is written in finally, the wipe runs at most once per version, even
            // when a delete throws. The queued invalid-file list is not processed on the launch
            // that performs the wipe.
            PreferenceUtils.getInstance().putInt(KEY_NEED_REMOVE_OFFLINE_ANCHORS, VALID_ANCHOR_JET_FILE_VERSION);
        }
    }

    private void removeAllDownloadedAudioFilesIfNeed() {
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The marker makes this a run-once pass, and it runs on CommonExecutor, so
                    // onCreate does not wait for it.
                    if (PreferenceUtils.getInstance().getInt(KEY_DOWNLOADED_AUDIO_REMOVED, 0) == 1) {
                        return;
                    }
                    List<AudioDownloadRecord> records = DownloadRecordStore.getInstance().getAll();
                    if (ListUtils.isEmpty(records)) {
                        // With no records there is nothing to delete, so the marker is set right
                        // away.
                        PreferenceUtils.getInstance().putInt(KEY_DOWNLOADED_AUDIO_REMOVED, 1);
                        return;
                    }

                    boolean allRemoved = true;

                    for (AudioDownloadRecord record : records) {
                        // Only records whose outer type is "book" are handled, and within each
                        // book directory only .mp3 files are deleted.
                        if (record == null || !"book".equals(record.getOuterType())) {
                            continue;
                        }

                        File dir = AudioStorage.getInstance().getBookDir(record.getOuterId());
                        File[] files = dir.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File file) {
                                return file.getPath().endsWith(".mp3");
                            }
                        });

                        if (files != null) {
                            for (File audioFile : files) {
                                if (audioFile.delete()) {
                                    Logging.d("beta-dev", "删除音频文件" + audioFile.getAbsolutePath() + "成功");
                                } else {
                                    Logging.d("beta-dev", "删除音频文件" + audioFile.getAbsolutePath() + "失败");
                                }
                            }
                        }

                        // File.delete() on a directory only succeeds when it is empty. The whole
                        // record store is cleared only after every directory has been removed.
                        if (dir.delete() || !dir.exists()) {
                            Logging.d("beta-dev", "删除音频文件夹" + dir.getAbsolutePath() + "成功");
                        } else {
                            // A directory that could not be removed keeps both the records and the
                            // marker in place, so the next launch repeats the pass over the same
                            // records.
                            allRemoved = false;
                            Logging.d("beta-dev", "删除音频文件夹" + dir.getAbsolutePath() + "失败");
                        }
                    }

                    if (allRemoved) {
                        // The record store is cleared and the marker set only after every book
                        // directory is gone.
                        DownloadRecordStore.getInstance().clear();
                        PreferenceUtils.getInstance().putInt(KEY_DOWNLOADED_AUDIO_REMOVED, 1);
                    }
                } catch (Exception e) {
                    // An exception also leaves the marker unset, so the cleanup is retried on the
                    // next start.
                    Logging.e("beta-dev", "删除已下载的音频文件出现异常");
                }

            }
        });
    }

    private void initMessageModule() {
        IMessageModule module = AppModule.getMessageModule();
        module.setMessageHandler(new MessageHandler() {
            @Override
            public void handleMessage(Context context, MessageData msgData, int flag) {
                // Each message picks its handler from the factory by msgData.message, so handling
                // depends on the content of each message.
                MessageHandlerFactory.createHandler(msgData.message).handleMessage(context, msgData, flag);
            }
        });
        // Messages are also passed through the user-type filter registered on the module.
        module.addMessageFilter(new UserTypeMessageFilter());
    }


    private void initAppPerformanceMonitor() {
        // The monitor is initialized and then started with the same two identifiers.
        MobileApmAgent.init(this, "mbd", "mmtc");
        MobileApmAgent.startApmModule("mbd", "mmtc");
    }

    private void initDownloadInfo() {
        // Configures the transfer SDK with at most three download tasks and debug output turned
        // off.
        DownloadMgrParams downloadParams = new DownloadMgrParams.Builder().appendMaxDownloadTaskNumber(3).appendIsDebug(false).build();
        DownloadMgrCreator.instance().init(downloadParams);
    }

    @Override
    public Resources getResources() {
        // Caches the first Resources object obtained and returns that same instance on every later
        // call.
        if (null == resources) {
            resources = super.getResources();
        }
        return resources;
    }
}
