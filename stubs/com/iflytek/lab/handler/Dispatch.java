// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.handler;

import android.os.Handler;
import android.os.Looper;

/** Posts work to the main (UI) thread. */
public class Dispatch {

    private static volatile Dispatch instance;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private Dispatch() {
    }

    public static Dispatch getInstance() {
        if (instance == null) {
            synchronized (Dispatch.class) {
                if (instance == null) {
                    instance = new Dispatch();
                }
            }
        }
        return instance;
    }

    /** Runs now when called on the UI thread, else posts. */
    public void runOnUIThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            uiHandler.post(r);
        }
    }

    public void postByUIThread(Runnable r) {
        uiHandler.post(r);
    }

    public void postDelayedByUIThread(Runnable r, long delayMillis) {
        uiHandler.postDelayed(r, delayMillis);
    }

    public void removeRunnableByUIThread(Runnable r) {
        if (r != null) {
            uiHandler.removeCallbacks(r);
        }
    }
}
