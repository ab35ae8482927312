/*
 * Decides whether the app is in front by counting onActivityStarted calls against
 * onActivityStopped calls, since the app is in front while at least one activity is started. It
 * posts an AppForegroundEvent on group 5 only when the count rises from zero after an earlier
 * start, so the very first launch posts nothing because everStarted is still false. Both queries
 * read the same counter.
 */
package com.alnedex.hmreader.app;

import android.app.Activity;

import com.alnedex.hmreader.app.event.AppForegroundEvent;
import com.iflytek.lab.eventbus.EventBusManager;
import com.iflytek.lab.framework.SimpleActivityLifeCycleCallback;

/**
 * Knows whether the app is in front: counts the started activities. Posts AppForegroundEvent
 * (group 5) each time the app comes back to the front.
 */
public class AppState extends SimpleActivityLifeCycleCallback {

    public static final int EVENT_GROUP = 5;

    private static final AppState INSTANCE = new AppState();

    private int startedCount;
    private boolean everStarted;

    private AppState() {
    }

    public static AppState getInstance() {
        return INSTANCE;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
        // Read before the increment: with a count of 0 this is true, the count becomes 1, and the
        // event posts only if an activity had been started before.
        boolean wasBackground = startedCount == 0;
        startedCount++;
        if (wasBackground && everStarted) {
            EventBusManager.post(EVENT_GROUP, new AppForegroundEvent());
        }
        everStarted = true;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);
        // The guard keeps the count at zero or above if a stop arrives without a matching start.
        if (startedCount > 0) {
            startedCount--;
        }
    }

    public boolean isForeground() {
        return startedCount > 0;
    }

    public boolean isAppInBackground() {
        return startedCount == 0;
    }
}
