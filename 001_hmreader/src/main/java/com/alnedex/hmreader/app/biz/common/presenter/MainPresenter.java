/*
 * Drives the home screen's start-up through its view callback. start() records the start time and
 * posts one runnable to the main looper. If a view is attached, that runnable announces the action
 * bar, the tabs and the user, then possibly the intro, then onReady, and finally requests the
 * configuration. The config callback reports success through onConfigLoaded. In onFinish it
 * reports how many milliseconds the splash must still stay, so that the splash lasts at least
 * SPLASH_MIN_TIME from start().
 */
package com.alnedex.hmreader.app.biz.common.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.framework.mvp.BasePresenter;
import com.iflytek.lab.util.Logging;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.biz.common.domain.TabInfo;
import com.alnedex.hmreader.app.biz.common.ui.MainActivity;
import com.alnedex.hmreader.app.biz.config.ConfigManager;
import com.alnedex.hmreader.app.biz.config.domain.ConfigInfo;
import com.alnedex.hmreader.common.util.StartupHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Start-up of the home screen: action bar, tabs, the intro on the first start, and the system
 * configuration request. Runs after the activity has bound its views (posted to the main thread).
 */
public class MainPresenter extends BasePresenter<MainPresenter.MainViewCallback> {

    private static final String TAG = "MainPresenter";
    // The splash stays up at least this long
    private static final long SPLASH_MIN_TIME = 1000;
    private static final String KEY_INTRO_SHOWN = "intro.shown";

    public interface MainViewCallback {
        void onActionBarReady();

        void onTabsReady(List<TabInfo> tabInfos);

        void onUserReady();

        void onReady();

        void onConfigLoaded(boolean success);

        /** Config request over (whatever its result): the splash may go after the given delay (ms). */
        void onConfigFailed(int errorCode);

        void onIntroNeeded();
    }

    private final Context context;
    /**
     * Bound to the main looper, so the posted start-up runs on the UI thread whichever thread
     * calls start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startTime;

    public MainPresenter(Context context, Activity activity) {
        // Prefers the activity, so tab labels and preferences come from it. Falls back to the
        // plain context when no activity is given.
        this.context = activity != null ? activity : context;
    }

    public void start() {
        startTime = System.currentTimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                MainViewCallback view = getView();
                // The view may have detached between posting and running. In that case nothing is
                // announced and no config request is made.
                if (view == null) {
                    return;
                }
                view.onActionBarReady();
                view.onTabsReady(createTabs());
                view.onUserReady();
                // isIntroNeeded also records the intro as shown, so this branch runs at most once
                // per installation.
                if (isIntroNeeded()) {
                    view.onIntroNeeded();
                }
                view.onReady();
                loadConfig();
            }
        });
    }

    /** The bottom bar: shelf, store, (quick read is put after the store), voices, mine. */
    private List<TabInfo> createTabs() {
        List<TabInfo> tabs = new ArrayList<>();
        tabs.add(new TabInfo(MainActivity.HM_FRAG_SHELF, context.getString(R.string.c2_tab_shelf), "c2_tab_shelf"));
        tabs.add(new TabInfo(MainActivity.HM_FRAG_STORE, context.getString(R.string.c2_tab_store), "c2_tab_store"));
        tabs.add(new TabInfo(MainActivity.HM_FRAG_ANCHOR, context.getString(R.string.c2_tab_anchor), "c2_tab_anchor"));
        tabs.add(new TabInfo(MainActivity.HM_FRAG_MY, context.getString(R.string.c2_tab_mine), "c2_tab_mine"));
        return tabs;
    }

    /** The intro is shown once, on the first start of the app. */
    private boolean isIntroNeeded() {
        SharedPreferences prefs = context.getSharedPreferences("startup", Context.MODE_PRIVATE);
        if (StartupHelper.isFirstStart() && !prefs.getBoolean(KEY_INTRO_SHOWN, false)) {
            // The flag is written as soon as true is returned, before the intro is displayed.
            // Later calls return false even if the intro was never finished.
            prefs.edit().putBoolean(KEY_INTRO_SHOWN, true).apply();
            return true;
        }
        return false;
    }

    private void loadConfig() {
        ConfigManager.load(new ActionCallback<ConfigInfo>() {
            @Override
            public void onResponse(ConfigInfo response) {
                // Checked again because the request is asynchronous and the view may be gone by
                // now.
                if (getView() != null) {
                    getView().onConfigLoaded(true);
                }
            }

            @Override
            public void onFailure(IflyException exception) {
                // A failure is only logged. The view still learns that the request is over,
                // through onFinish.
                Logging.w(TAG, "系统配置请求失败: " + exception.getMessage());
            }

            @Override
            public void onFinish() {
                if (getView() != null) {
                    // Example: start() at time t and onFinish at t+300 ms leave 700 ms, so the
                    // splash waits 700 ms. At t+1500 the value is -500, which is clamped to 0. The
                    // result never exceeds 1000, so the int cast cannot overflow.
                    long remaining = SPLASH_MIN_TIME - (System.currentTimeMillis() - startTime);
                    getView().onConfigFailed((int) Math.max(0, remaining));
                }
            }
        });
    }

    /**
     * True while local data is being moved to a new database version (exit is refused then);
     * this version has no migration.
     */
    public boolean isDataMigrating() {
        return false;
    }
}
