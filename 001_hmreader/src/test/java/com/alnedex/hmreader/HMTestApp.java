package com.alnedex.hmreader;

import android.content.ComponentName;
import android.support.v4.content.LocalBroadcastManager;

import com.alnedex.hmreader.app.biz.book.catalog.bookmark.repository.BookmarkRepository;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayerService;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.config.BookConfigStore;
import com.alnedex.hmreader.app.biz.config.ReadConfig;
import com.alnedex.hmreader.app.biz.shelf.repository.db.ShelfBookRepository;
import com.facebook.soloader.SoLoader;
import com.iflytek.lab.util.PreferenceUtils;
import com.squareup.leakcanary.internal.LeakCanaryInternals;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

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
        // LeakCanary installs once per process; the tests of a class share its classes, so each new app starts clean.
        ReflectionHelpers.setStaticField(LeakCanaryInternals.class, "installedRefWatcher", null);
        // Stores opened by an earlier test's app still point at its files: each test starts with empty ones.
        ReflectionHelpers.setStaticField(PreferenceUtils.class, "instance", null);
        ReflectionHelpers.setStaticField(ShelfBookRepository.class, "instance", null);
        ReflectionHelpers.setStaticField(BookmarkRepository.class, "instance", null);
        ReflectionHelpers.setField(BookConfigStore.getInstance(), "currentBook", null);
        ReadConfig.release(); // paints and page layout made for an earlier test's font size and screen
        // and the local broadcasts no longer reach the screens of earlier tests
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        super.onCreate();
        // Robolectric connects a bound service only when told which binder it hands out.
        PlayerService service = Robolectric.setupService(PlayerService.class);
        Shadows.shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, PlayerService.class), service.onBind(null));
        getPlayer();
    }
}
