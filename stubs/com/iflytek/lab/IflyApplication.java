// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/** The application base: keeps the running app in a static and hands out lifecycle callbacks. */
public class IflyApplication extends Application {

    private static IflyApplication app;

    private final List<FragmentManager.FragmentLifecycleCallbacks> fragmentCallbacks = new ArrayList<>();
    private boolean fragmentHookInstalled;

    public IflyApplication() {
        app = this;
    }

    public static IflyApplication getApp() {
        return app;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        app = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    public void addActivityLifecycleCB(ActivityLifecycleCallbacks callback) {
        registerActivityLifecycleCallbacks(callback);
    }

    /** The callback is registered (recursively) with the support FragmentManager of every activity created from now on. */
    public void addFragmentLifecycleCallback(FragmentManager.FragmentLifecycleCallbacks callback) {
        fragmentCallbacks.add(callback);
        if (!fragmentHookInstalled) {
            fragmentHookInstalled = true;
            registerActivityLifecycleCallbacks(new FragmentHook());
        }
    }

    private class FragmentHook implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (activity instanceof FragmentActivity) {
                FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                for (FragmentManager.FragmentLifecycleCallbacks cb : fragmentCallbacks) {
                    fm.registerFragmentLifecycleCallbacks(cb, true);
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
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
}
