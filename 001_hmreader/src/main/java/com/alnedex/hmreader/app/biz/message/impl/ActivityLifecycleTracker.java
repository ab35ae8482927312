/*
 * A lazily created singleton that takes lifecycle callbacks for every BaseActivity, since
 * filterActivity accepts all of them. On create it reports an app start to the Umeng PushAgent. On
 * resume it stamps the current time and asks MessageServiceProvider to turn on debug for that
 * activity. On pause it stamps the time again. The listener set through setListener is stored, but
 * it is only checked for null.
 */
package com.alnedex.hmreader.app.biz.message.impl;

import android.os.Bundle;

import com.iflytek.lab.framework.BaseActivity;
import com.iflytek.lab.framework.SimpleActivityLifeCycleCallback;
import com.alnedex.hmreader.app.biz.message.MessageServiceProvider;
import com.alnedex.hmreader.app.biz.message.callback.MessageCallback;
import com.umeng.message.PushAgent;

public class ActivityLifecycleTracker extends SimpleActivityLifeCycleCallback {

    /**
     * Milliseconds of the latest resume or pause, starting at 0 until the first one; a resume
     * overwrites the value left by the pause before it.
     */
    private long lastActiveTime = 0;

    private MessageCallback listener;

    private ActivityLifecycleTracker() {}

    public void setListener(MessageCallback listener) {
        this.listener = listener;
    }

    private static ActivityLifecycleTracker instance;

    /**
     * Callers share one instance, created on the first call; the null check is repeated inside the
     * class lock so a second caller entering together does not build another.
     */
    public static ActivityLifecycleTracker getInstance() {
        if (instance == null) {
            synchronized (ActivityLifecycleTracker.class) {
                if (instance == null) {
                    instance = new ActivityLifecycleTracker();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean filterActivity(BaseActivity activity) {
        return true;
    }

    @Override
    public void activityOnCreate(BaseActivity activity, Bundle savedInstanceState) {
        super.activityOnCreate(activity, savedInstanceState);
        // 手动调用，添加应用统计点
        PushAgent.getInstance(activity).onAppStart();
    }

    @Override
    public void activityOnResume(BaseActivity activity) {
        super.activityOnResume(activity);

        long now = System.currentTimeMillis();
        long previousActiveTime = lastActiveTime;
        lastActiveTime = now;

        if (listener != null) {
            // 暂无处理
        }
        // Runs on every resume, with the activity now in front, whether or not a listener is set.
        MessageServiceProvider.getInstance().enableDebug(activity);
    }

    @Override
    public void activityOnPause(BaseActivity activity) {
        super.activityOnPause(activity);

        lastActiveTime = System.currentTimeMillis();
    }

    @Override
    public void activityOnDestroy(BaseActivity activity) {
        super.activityOnDestroy(activity);

    }
}
