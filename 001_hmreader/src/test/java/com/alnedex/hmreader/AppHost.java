/*
 * Starts the local backend before the application exists and binds the player service after it
 * does. Callers run start first, let the application be created, then call bindPlayer.
 */
package com.alnedex.hmreader;

import android.content.ComponentName;

import com.alnedex.hmreader.app.biz.book.reading.service.PlayerService;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.facebook.soloader.SoLoader;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.IOException;

import backend.BackendServer;

/**
 * The host's part of the app's start under Robolectric, for the tests' application and for AppStart: the backend
 * replacement on a free local port with the app's server setting pointed at it, Fresco's native-library loader in
 * its test mode (there is no library folder here), and the player service connected as Android binds it.
 */
final class AppHost {

    private AppHost() {
    }

    /** Before the application's onCreate; port 0 takes a free one. */
    static BackendServer start(int port) {
        BackendServer server;
        try {
            server = BackendServer.start(port);
        } catch (IOException e) {
            // A failed server start stops the test setup at once as an unchecked exception.
            throw new IllegalStateException(e);
        }
        // This must run before the application reads the property, which is why start comes before
        // onCreate.
        System.setProperty("hmreader.server", server.url());
        SoLoader.setInTestMode();
        return server;
    }

    /** After the application's onCreate: Robolectric connects a bound service only when told which binder it hands out. */
    static void bindPlayer(HMApp app) {
        PlayerService service = Robolectric.setupService(PlayerService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(null));
        // Called only after the binder is registered, so any binding it causes gets this service.
        HMApp.getPlayer();
    }
}
