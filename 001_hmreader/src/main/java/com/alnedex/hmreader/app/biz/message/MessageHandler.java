/*
 * Callback that acts on MessageData in a Context for an integer action.
 */
package com.alnedex.hmreader.app.biz.message;

import android.content.Context;

import com.alnedex.hmreader.app.biz.message.domain.MessageData;

/**
 * 消息处理器
 */
public interface MessageHandler {
    void handleMessage(Context context, MessageData msgData, int action);
}
