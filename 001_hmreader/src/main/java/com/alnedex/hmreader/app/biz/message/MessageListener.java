/*
 * Callback pair fired when a MessageData arrives and when it is read.
 */
package com.alnedex.hmreader.app.biz.message;

import com.alnedex.hmreader.app.biz.message.domain.MessageData;

/**
 * 消息监听
 */

public interface MessageListener {
    void onMessageArrived(MessageData message);

    void onMessageRead(MessageData message);
}
