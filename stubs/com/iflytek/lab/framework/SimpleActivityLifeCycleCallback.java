// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.framework;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activity callbacks narrowed to the app's BaseActivity screens that filterActivity accepts.
 */
public class SimpleActivityLifeCycleCallback implements Application.ActivityLifecycleCallbacks {

    /** Whether this callback follows the activity; all BaseActivity screens by default. */
    public boolean filterActivity(BaseActivity activity) {
        return true;
    }

    public void activityOnCreate(BaseActivity activity, Bundle savedInstanceState) {
    }

    public void activityOnResume(BaseActivity activity) {
    }

    public void activityOnPause(BaseActivity activity) {
    }

    public void activityOnDestroy(BaseActivity activity) {
    }

    private BaseActivity accept(Activity activity) {
        if (activity instanceof BaseActivity && filterActivity((BaseActivity) activity)) {
            return (BaseActivity) activity;
        }
        return null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        BaseActivity a = accept(activity);
        if (a != null) {
            activityOnCreate(a, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        BaseActivity a = accept(activity);
        if (a != null) {
            activityOnResume(a);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        BaseActivity a = accept(activity);
        if (a != null) {
            activityOnPause(a);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        BaseActivity a = accept(activity);
        if (a != null) {
            activityOnDestroy(a);
        }
    }
}
