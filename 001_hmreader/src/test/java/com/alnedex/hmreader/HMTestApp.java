/*
 * Test application that replaces the backend server and clears the app's static state each time it
 * is created, before the real HMApp start-up runs, so every Robolectric test begins as in a new
 * process. The server lives in a static field that tests read for URLs and may stop or replace.
 * The order in onCreate matters: singletons are reset before super.onCreate() rebuilds them, and
 * the player is bound to the host only after the app's own start-up.
 */
package com.alnedex.hmreader;

import android.support.v4.content.LocalBroadcastManager;

import com.alnedex.hmreader.app.AppState;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.book.BookModule;
import com.alnedex.hmreader.app.biz.book.catalog.bookmark.repository.BookmarkRepository;
import com.alnedex.hmreader.app.biz.book.search.presenter2.HotKeyPresenter;
import com.alnedex.hmreader.app.biz.book.search.website.WebsiteRuleManager;
import com.alnedex.hmreader.app.ad.AdLoader;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.common.ui.MainActivity;
import com.alnedex.hmreader.app.biz.config.BookConfigStore;
import com.alnedex.hmreader.app.biz.config.ConfigManager;
import com.alnedex.hmreader.app.biz.config.ReadConfig;
import com.iflytek.lab.util.PreferenceUtils;
import com.squareup.leakcanary.internal.LeakCanaryInternals;
import com.alnedex.hmreader.app.biz.message.MessageServiceProvider;
import com.alnedex.hmreader.app.biz.message.data.source.LocalMessageDao;
import com.alnedex.hmreader.app.biz.message.data.source.MessageReadCache;
import com.alnedex.hmreader.app.biz.shelf.repository.db.ShelfBookRepository;
import com.alnedex.hmreader.app.biz.sync.ISyncModule;
import com.alnedex.hmreader.app.biz.user.UserManager;
import com.alnedex.hmreader.app.biz.user.userinfo.UserInfoPrefs;
import com.alnedex.hmreader.common.download2.DownloadManagers;
import com.iflytek.lab.eventbus.EventBusManager;
import com.umeng.message.PushAgent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import backend.BackendServer;

/**
 * The app under Robolectric. Each test gets a fresh backend replacement and the rest of the host's part (AppHost),
 * and the app's singletons start afresh.
 */
public class HMTestApp extends HMApp {
    /**
     * Tests read URLs and ports from this field and may stop it or put a new server in its place;
     * the next onCreate stops whatever is held here.
     */
    public static BackendServer server;
    /** A new start of this application (a test's new process) finds the server at the same address. */
    private int port;

    @Override
    public void onCreate() {
        // A server left over from an earlier application is stopped so that only one runs.
        if (server != null) {
            server.stop();
        }
        server = AppHost.start(port);
        // The port actually in use is read back from the started server and kept.
        port = server.port();
        resetSingletons();
        super.onCreate();
        AppHost.bindPlayer(this);
    }

    /**
     * Every test runs in the same class loader, so the app's singletons would keep the last test's application,
     * account, settings and started activities: each new application starts them afresh, as a new process would.
     */
    private static void resetSingletons() {
        try {
            // The message module is taken off the event bus while it can still be reached, since
            // the field is set to null further down.
            Field messageModule = AppModule.class.getDeclaredField("messageModule");
            messageModule.setAccessible(true);
            if (messageModule.get(null) != null) {
                EventBusManager.unregister(messageModule.get(null), 0, 5);
            }
            // The sync module is released and the shelf store closed for the same reason: once the
            // fields are cleared below, these objects can no longer be reached.
            Field syncModule = AppModule.class.getDeclaredField("syncModule");
            syncModule.setAccessible(true);
            if (syncModule.get(null) != null) {
                ((ISyncModule) syncModule.get(null)).release();
            }
            Field shelfStore = ShelfBookRepository.class.getDeclaredField("instance");
            shelfStore.setAccessible(true);
            if (shelfStore.get(null) != null) {
                ((ShelfBookRepository) shelfStore.get(null)).close();
            }
            // Every static non-final field of these classes is set to null, so each is rebuilt on
            // its next use; final fields are skipped because reflection cannot set static finals.
            for (Class<?> c : new Class<?>[]{AppModule.class, UserManager.class, UserInfoPrefs.class,
                    PreferenceUtils.class, PushAgent.class, MessageServiceProvider.class, LocalMessageDao.class,
                    MessageReadCache.class, ShelfBookRepository.class, BookmarkRepository.class, DownloadManagers.class}) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
            // AppState keeps its instance; only its start counters go back to their first-launch
            // values, 0 and false.
            Field started = AppState.class.getDeclaredField("startedCount");
            Field everStarted = AppState.class.getDeclaredField("everStarted");
            started.setAccessible(true);
            everStarted.setAccessible(true);
            started.setInt(AppState.getInstance(), 0);
            everStarted.setBoolean(AppState.getInstance(), false);
            MainActivity.isRunning = false;
            AdLoader.adConfigs = null;
            Field config = ConfigManager.class.getDeclaredField("configInfo");
            config.setAccessible(true);
            config.set(null, null);
            // BookConfigStore also keeps its instance and only loses the current book.
            Field currentBook = BookConfigStore.class.getDeclaredField("currentBook");
            currentBook.setAccessible(true);
            currentBook.set(BookConfigStore.getInstance(), null);
            Field rules = WebsiteRuleManager.class.getDeclaredField("cachedWrapper");
            rules.setAccessible(true);
            rules.set(null, null);
            // BookModule is switched off on its existing instance rather than replaced.
            Field bookModule = BookModule.class.getDeclaredField("enabled");
            bookModule.setAccessible(true);
            bookModule.set(BookModule.getInstance(), false);
            // and the local broadcasts no longer reach the screens of earlier tests
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field stops the application from starting, instead of leaving
            // the earlier state in place.
            throw new IllegalStateException(e);
        }
        // LeakCanary installs once per process.
        LeakCanaryInternals.installedRefWatcher = null;
        HotKeyPresenter.release();
        ReadConfig.release(); // paints and page layout made for an earlier test's font size and screen
    }
}
