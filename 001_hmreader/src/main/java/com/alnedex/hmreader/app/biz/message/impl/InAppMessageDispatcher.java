/*
 * Routes incoming push messages either to the system notification path or to a swipeable banner
 * drawn over the current screen, based on the message's notifyType and whether the app is in the
 * background. initPush must run first to supply the context and Umeng handler used for out-of-app
 * display. enableDebug records the current activity in a weak reference that showNotification and
 * showInApp both read. Messages that arrive while a non-main page is in front, or while a banner
 * is already up, go to pendingQueue, and enableDebug later replays them from a main activity.
 */
package com.alnedex.hmreader.app.biz.message.impl;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.iflytek.lab.handler.Dispatch;
import com.iflytek.lab.statusbar.ImmersiveTools;
import com.iflytek.lab.util.CommonUtils;
import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.Logging;
import com.alnedex.hmreader.app.AppState;
import com.alnedex.hmreader.app.base.HMThemeBaseActivity;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.message.MessageService;
import com.alnedex.hmreader.app.biz.message.domain.MessageData;
import com.alnedex.hmreader.app.biz.message.log.MessageLogger;
import com.alnedex.hmreader.app.biz.message.ui.SwipeNotification;
import com.alnedex.hmreader.lib_biz.message.R;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedList;

public class InAppMessageDispatcher implements MessageService {

    /**
     * Messages waiting for a main activity; within this class it is drained only by enableDebug,
     * one message per call.
     */
    private LinkedList<MessageData> pendingQueue = new LinkedList<>();
    /**
     * Weak so that holding the last seen activity does not keep a destroyed screen in memory; null
     * until enableDebug is first called.
     */
    private WeakReference<Activity> activityRef;
    private Context context;
    private UmengMessageHandler umengHandler;

    /**
     * Called with each current activity; only a main activity triggers a replay. The queue is
     * sorted by MessageData's own ordering and cut to its first three entries, and the first is
     * shown, so up to two stay queued. For example, five queued messages become three, one is
     * shown and two remain.
     */
    @Override
    public void enableDebug(Activity activity) {
        activityRef = new WeakReference<>(activity);
        if (!isMainActivity(activity))
            return;
        Collections.sort(pendingQueue);
        if (pendingQueue.size() > 3) {
            pendingQueue = new LinkedList<>(pendingQueue.subList(0, 3));
        }
        if (!pendingQueue.isEmpty()) {
            MessageData messageData = pendingQueue.poll();
            showNotification(messageData);
        }
    }

    /**
     * Matches by substring of the full class name, so any class whose name contains "MainActivity"
     * counts.
     */
    private boolean isMainActivity(Activity activity) {
        String clsName = activity.getClass().getName();
        return clsName.contains("MainActivity");
    }

    @Override
    public void showNotification(final MessageData messageData) {
        if (messageData == null || messageData.message == null) {
            Logging.e("MessageModule", "消息为null");
            MessageLogger.logShowFailed(messageData != null ? messageData.message : null, "展示数据为空");
            return;
        }
        // Type 0 prefers the in-app banner and type 1 only the system path; any other value is
        // dropped without a log.
        switch (messageData.message.notifyType) {
            case 0: {
                // In the background there is no visible screen to host a banner, so type 0 falls
                // back to the system path.
                if (AppState.getInstance().isAppInBackground()) {
                    showExternal(messageData);
                } else {
                    if (activityRef == null) {
                        Logging.e("MessageModule", "应用内消息无法展示：currActivityWR is null");
                        return;
                    }
                    Activity activity = activityRef.get();
                    if (activity == null) {
                        Logging.e("MessageModule", "应用内消息无法展示：activity is null");
                        return;
                    }
                    if (isMainActivity(activity)) {
                        showInApp(messageData);
                        return;
                    }
                    // When IflyHelper.isDebug() returns true, the main-page rule is skipped and
                    // the banner shows on any page.
                    if (IflyHelper.isDebug()) {
                        showInApp(messageData);
                        return;
                    }
                    Logging.d("MessageModule", "当前页面不是主页，将消息加入到消息队列");
                    pendingQueue.add(messageData);
                }
            }
            break;
            case 1: {
                if (AppState.getInstance().isAppInBackground()) {
                    showExternal(messageData);
                } else {
                    // A type-1 message that arrives in the foreground is logged as failed even
                    // when the debug branch below then displays it.
                    MessageLogger.logShowFailed(messageData.message, "isAppInBackground = false");
                    if (IflyHelper.isDebug()) {
                        showExternal(messageData);
                    }
                }
            }
            break;
        }
    }

    private void showExternal(MessageData messageData) {
        Logging.d("MessageModule", "展示应用外消息");
        // Both the handler and the context come from initPush; before that call, every external
        // message is logged as failed.
        if (umengHandler != null) {
            if (messageData.payload instanceof UMessage) {
                umengHandler.dealWithNotificationMessage(context, (UMessage) messageData.payload);
                // The second argument is the display channel passed to the logger: 1 here, 0 for
                // the in-app banner.
                MessageLogger.logShown(messageData.message, 1);
                Activity activity = activityRef != null ? activityRef.get() : null;
                // The page path is empty when no activity is recorded or it is not an
                // HMThemeBaseActivity.
                String currPage = activity instanceof HMThemeBaseActivity ? ((HMThemeBaseActivity) activity).getPagePath() : "";
                MessageLogger.logShownOnPage(currPage, messageData.message);
            } else {
                MessageLogger.logShowFailed(messageData.message, "消息类型不是UMessage");
            }
        } else {
            MessageLogger.logShowFailed(messageData.message, "handler == null");
        }
    }

    private void showInApp(final MessageData messageData) {
        Logging.d("MessageModule", "展示应用内消息");
        // View work must run on the UI thread, and the activity reference is read again inside
        // because it may have changed or been cleared by the time the task runs.
        Dispatch.getInstance().postByUIThread(new Runnable() {
            @Override
            public void run() {
                if (activityRef == null || activityRef.get() == null) {
                    MessageLogger.logShowFailed(messageData.message, "currActivityWR == null");
                    Logging.e("MessageModule", "当前Activity已经被销毁");
                    return;
                }
                final Activity activity = activityRef.get();
                //判断当前Activity是否已经有了应用内消息
                SwipeNotification swipeNotification = (SwipeNotification) activity.findViewById(R.id.lib_biz_message_inner_notification);
                if (swipeNotification != null) {
                    Logging.d("MessageModule", "当前Activity已经有应用内消息，将新接收的消息加入到消息队列中");
                    pendingQueue.add(messageData);
                    return;
                }
                int delayMillis = 0;
                View splashView = activity.findViewById(R.id.splash_container);
                if (splashView != null && splashView.getVisibility() == View.VISIBLE) {
                    Logging.d("MessageModule", "主页有闪屏，推迟6秒展示应用内消息");
                    // A visible splash would cover the banner, so display waits 6000 ms; the
                    // activity captured here is used even if another one is recorded in the
                    // meantime.
                    delayMillis = 6000;
                }
                Dispatch.getInstance().postDelayedByUIThread(new Runnable() {
                    @Override
                    public void run() {
                        final SwipeNotification swipeNotification = new SwipeNotification(activity);
                        // Setting the id is what lets the duplicate check above find this banner
                        // later.
                        swipeNotification.setId(R.id.lib_biz_message_inner_notification);
                        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
                        final ViewGroup _decorView = decorView;
                        swipeNotification.setSwipeOutListener(new SwipeNotification.SwipeOutListener() {
                            @Override
                            public void onSwipeOut(final SwipeNotification notification) {
                                Dispatch.getInstance().postByUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The removal is posted rather than done inline, so the
                                        // view is not detached during its own swipe callback.
                                        _decorView.removeView(notification);
                                    }
                                });
                            }
                        });
                        swipeNotification.setTitle(messageData.message.title);
                        swipeNotification.setContent(messageData.message.text);
                        swipeNotification.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A tap hands the message to the module's message handler with
                                // source 0, then removes the banner.
                                AppModule.getMessageModule().getMessageHandler().handleMessage(activity, messageData, 0);
                                _decorView.removeView(v);
                            }
                        });
                        decorView.addView(swipeNotification);
                        decorView.bringChildToFront(swipeNotification);
                        // The cast relies on the decor view giving its children FrameLayout
                        // params. The top margin is the status bar height minus 14 dp; with a 72
                        // px status bar and a density of 3, that is 72 - 42 = 30 px.
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) swipeNotification.getLayoutParams();
                        layoutParams.topMargin = ImmersiveTools.getStatusBarHeight(activity) - CommonUtils.dp2px(activity, 14.0F);
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                        MessageLogger.logShown(messageData.message, 0);
                        String currPage = activity instanceof HMThemeBaseActivity ? ((HMThemeBaseActivity) activity).getPagePath() : "";
                        MessageLogger.logShownOnPage(currPage, messageData.message);
                    }
                }, delayMillis);
            }
        });
    }

    @Override
    public void initPush(Context context, UmengMessageHandler handler) {
        // Must run before any external message is shown; showExternal reads both fields.
        this.context = context;
        umengHandler = handler;
    }
}
