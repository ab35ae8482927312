/*
 * Reports each activity to PageStatistics as a page named by its class's simple name. The page
 * opens on resume and closes on pause, so only foreground time counts. Every other lifecycle
 * callback does nothing. Nothing is timed until this object is registered on the Application.
 */
package com.alnedex.hmreader.app.biz.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.alnedex.hmreader.common.util.PageStatistics;

/**
 * Times every activity as a page of the statistics, from resume to pause.
 */
public class ActivityStateListener implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        PageStatistics.onPageStart(activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Uses the same simple name as onActivityResumed so that start and end pair up. Two
        // activity classes with the same simple name in different packages would share one page
        // name.
        PageStatistics.onPageEnd(activity.getClass().getSimpleName());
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
