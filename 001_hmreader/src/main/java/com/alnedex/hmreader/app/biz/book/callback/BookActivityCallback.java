/*
 * Application-wide lifecycle callbacks. They set FLAG_KEEP_SCREEN_ON on the window of the reading
 * page when it resumes and clear it when it pauses, so the screen can sleep on every other page.
 * They take effect only once registered with the Application. The remaining callbacks are required
 * by the interface and do nothing.
 */
package com.alnedex.hmreader.app.biz.book.callback;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.WindowManager;

import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadListenActivity;

/**
 * Keeps the screen on while the reading and listening page is in front.
 */
public class BookActivityCallback implements Application.ActivityLifecycleCallbacks {

    private static boolean isBookPage(Activity activity) {
        // instanceof also matches subclasses of BookReadListenActivity.
        return activity instanceof BookReadListenActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isBookPage(activity)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isBookPage(activity)) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
