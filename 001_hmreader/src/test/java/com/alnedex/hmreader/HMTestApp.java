package com.alnedex.hmreader;

import android.content.ComponentName;

import com.alnedex.hmreader.app.biz.book.reading.service.PlayerService;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.facebook.soloader.SoLoader;
import com.squareup.leakcanary.internal.LeakCanaryInternals;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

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
        // Each test creates the application anew in the same JVM; LeakCanary refuses a second install.
        LeakCanaryInternals.installedRefWatcher = null;
        super.onCreate();
        // Robolectric connects a bound service only when told which binder it hands out.
        PlayerService service = Robolectric.setupService(PlayerService.class);
        Shadows.shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, PlayerService.class), service.onBind(null));
        getPlayer();
    }
}
