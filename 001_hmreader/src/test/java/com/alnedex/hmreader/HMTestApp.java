package com.alnedex.hmreader;

import android.content.ComponentName;

import com.alnedex.hmreader.app.biz.book.BookModule;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayerService;
import com.alnedex.hmreader.app.biz.book.search.presenter2.HotKeyPresenter;
import com.alnedex.hmreader.app.biz.book.search.website.WebsiteRuleManager;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.common.ui.MainActivity;
import com.alnedex.hmreader.app.biz.shelf.repository.db.ShelfBookRepository;
import com.facebook.soloader.SoLoader;
import com.iflytek.lab.util.PreferenceUtils;
import com.squareup.leakcanary.internal.LeakCanaryInternals;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.IOException;
import java.lang.reflect.Field;

import backend.BackendServer;

/**
 * The app under Robolectric. Each test gets a fresh backend replacement on a free local port, and the app's server
 * setting points at it before the app starts. Fresco's native-library loader has no library folder here, so it runs
 * in its test mode. The player service is bound as the app binds it.
 */
public class HMTestApp extends HMApp {
    public static BackendServer server;

    @Override
    public void onCreate() {
        if (server != null) {
            server.stop();
        }
        try {
            server = BackendServer.start(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("hmreader.server", server.url());
        SoLoader.setInTestMode();
        // Each test creates the application anew in the same JVM; LeakCanary refuses a second install.
        LeakCanaryInternals.installedRefWatcher = null;
        freshProcess();
        super.onCreate();
        // Robolectric connects a bound service only when told which binder it hands out.
        PlayerService service = Robolectric.setupService(PlayerService.class);
        Shadows.shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, PlayerService.class), service.onBind(null));
        getPlayer();
    }

    /** Every test runs in the same JVM: clears the static state that a new process of the app starts without. */
    private static void freshProcess() {
        MainActivity.isRunning = false;
        HotKeyPresenter.release();
        try {
            Field shelfStore = ShelfBookRepository.class.getDeclaredField("instance");
            shelfStore.setAccessible(true);
            if (shelfStore.get(null) != null) {
                ((ShelfBookRepository) shelfStore.get(null)).close();
            }
            shelfStore.set(null, null);
            Field prefs = PreferenceUtils.class.getDeclaredField("instance");
            prefs.setAccessible(true);
            prefs.set(null, null);
            Field rules = WebsiteRuleManager.class.getDeclaredField("cachedWrapper");
            rules.setAccessible(true);
            rules.set(null, null);
            Field bookModule = BookModule.class.getDeclaredField("enabled");
            bookModule.setAccessible(true);
            bookModule.set(BookModule.getInstance(), false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
