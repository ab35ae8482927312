/*
 * Contract for push setup with a UmengMessageHandler, showing a MessageData notification, and
 * enabling debug from an Activity.
 */
package com.alnedex.hmreader.app.biz.message;

import android.app.Activity;
import android.content.Context;

import com.alnedex.hmreader.app.biz.message.domain.MessageData;
import com.umeng.message.UmengMessageHandler;

public interface MessageService {
    void initPush(Context context, UmengMessageHandler notificationHandler);

    void showNotification(MessageData message);

    void enableDebug(Activity activity);
}
