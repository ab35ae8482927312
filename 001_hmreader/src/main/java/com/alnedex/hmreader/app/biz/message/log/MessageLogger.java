/*
 * Writes one debug or error log line per message step under the tag "MessageModule", describing
 * the message by id, scene and title; nothing is stored or returned, so the calls can be made in
 * any order.
 */
package com.alnedex.hmreader.app.biz.message.log;

import android.app.Activity;
import android.content.Intent;

import com.iflytek.lab.util.Logging;
import com.alnedex.hmreader.app.bean.Message;

/**
 * Logs each step of a message: arrival, display (in app or in the notification bar), failures and
 * clicks.
 */
public class MessageLogger {

    private static final String TAG = "MessageModule";

    public static void logArrived(Message message) {
        Logging.d(TAG, "消息送达：" + desc(message));
    }

    /**
     * @param where 0 in the app, 1 in the notification bar
     */
    public static void logShown(Message message, int where) {
        // Any value other than 0 is logged as the notification bar.
        Logging.d(TAG, (where == 0 ? "应用内" : "通知栏") + "展示消息：" + desc(message));
    }

    public static void logShownOnPage(String page, Message message) {
        Logging.d(TAG, "消息展示页面：" + page + "，" + desc(message));
    }

    public static void logShowFailed(Message message, String reason) {
        Logging.e(TAG, "消息展示失败：" + reason + "，" + desc(message));
    }

    /**
     * @param action 0 for an in-app banner, 1 for a notification
     */
    public static void logClicked(Message message, int action) {
        Logging.d(TAG, "点击消息(" + action + ")：" + desc(message));
    }

    /**
     * Logs whether the page was opened from a notification.
     */
    public static void log(Activity activity) {
        Intent intent = activity.getIntent();
        // Only pages started with a "message.info" extra are logged; the extra's value is not
        // read, and a missing intent is skipped.
        if (intent != null && intent.hasExtra("message.info")) {
            Logging.d(TAG, "从通知打开页面：" + activity.getClass().getSimpleName());
        }
    }

    private static String desc(Message message) {
        // A null message is written as "null" instead of failing, so every log call accepts null.
        if (message == null) {
            return "null";
        }
        return "msgId=" + message.msgId + ", scene=" + message.scene + ", title=" + message.title;
    }
}
