/*
 * The MessageListener that MessageModuleImpl creates for itself. A message that passed every
 * filter is logged as delivered and shown as a notification, and scene 7 messages also post an
 * event on the bus. A message rejected by a filter is only written to the log.
 */
package com.alnedex.hmreader.app.biz.message.impl;

import com.iflytek.lab.eventbus.EventBusManager;
import com.iflytek.lab.util.Logging;
import com.alnedex.hmreader.app.event.VoiceLibraryEvent;
import com.alnedex.hmreader.app.biz.message.MessageListener;
import com.alnedex.hmreader.app.biz.message.MessageServiceProvider;
import com.alnedex.hmreader.app.biz.message.domain.MessageData;
import com.alnedex.hmreader.app.biz.message.log.MessageLogger;
import com.alnedex.hmreader.common.util.ExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver implements MessageListener {

    @Override
    public void onMessageArrived(MessageData messageData) {
        // 1.记录消息送达
        MessageLogger.logArrived(messageData.message);
        MessageServiceProvider.getInstance().showNotification(messageData);
        // 2.如果是个性化音库消息，发送事件通知留声模块
        if (messageData.message.scene == 7) {
            Logging.d("MessageModule", "接收到个性化音库消息，发送通知告诉留声模块");
            VoiceLibraryEvent event = new VoiceLibraryEvent();
            try {
                JSONObject params = new JSONObject(messageData.message.params);
                event.batchId = params.optString("batchId");
                event.voiceName = params.optString("voiceName");
            } catch (JSONException e) {
                ExceptionHandler.handle(e);
            }
            EventBusManager.post(7, event);
        }
    }

    @Override
    public void onMessageRead(MessageData messageData) {
        // Called instead of onMessageArrived for a filtered message, so nothing is shown or logged
        // as arrived.
        Logging.e("MessageModule", "消息被过滤：" + messageData.message.toString());
    }
}
