/*
 * Runs the shared steps for a clicked notification, while subclasses supply only the background
 * case. The final handleMessage first marks the message as read. In the foreground it opens
 * MainActivity with the message; otherwise it calls the subclass's two-argument handleMessage.
 * Either way it then logs the click with the given enableAction.
 */
package com.alnedex.hmreader.app.biz.message.impl;

import android.content.Context;

import com.alnedex.hmreader.app.AppState;
import com.alnedex.hmreader.app.biz.common.ui.MainActivity;
import com.alnedex.hmreader.app.biz.message.MessageHandler;
import com.alnedex.hmreader.app.biz.message.domain.MessageData;
import com.alnedex.hmreader.app.biz.message.presenter.MessagePresenter;
import com.alnedex.hmreader.app.biz.message.log.MessageLogger;

public abstract class MessageProcessor implements MessageHandler {

    @Override
    public final void handleMessage(Context context, MessageData messageData, int enableAction) {
        // 1.记录消息已读
        new MessagePresenter().readMessage(messageData.message);

        // Foreground messages never reach the subclass hook.
        if (AppState.getInstance().isForeground()) {
            MainActivity.startFromNotification(context, messageData.message);
        } else {
            handleMessage(context, messageData);
        }
        // 2.记录消息点击
        MessageLogger.logClicked(messageData.message, enableAction);
    }

    public abstract void handleMessage(Context context, MessageData messageData);
}
