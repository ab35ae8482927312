/*
 * Base handler that subclasses override for their own scenes. The helpers read the message's
 * params string either as a bare link or as a JSON object.
 */
package com.alnedex.hmreader.app.biz.message.impl;

import android.content.Context;

import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.bean.Message;
import com.alnedex.hmreader.app.biz.common.ui.HMWebViewActivity;
import com.alnedex.hmreader.app.biz.common.ui.MainActivity;
import com.alnedex.hmreader.app.biz.message.domain.MessageData;

import org.json.JSONObject;

/**
 * Scenes without a page of their own: a message carrying a link (params is a URL or has "url")
 * opens it, any other message brings up the main page (from the main page itself there is nothing
 * to do).
 */
public class DefaultProcessor extends MessageProcessor {

    @Override
    public void handleMessage(Context context, MessageData messageData) {
        Message message = messageData.message;
        String url = getUrl(message);
        if (StringUtils.isNotBlank(url)) {
            Logging.d("MessageModule", "消息打开链接：" + url);
            HMWebViewActivity.start(context, message.title, url);
        } else if (!(context instanceof MainActivity)) {
            MainActivity.startFromNotification(context);
        }
    }

    protected static String getUrl(Message message) {
        String params = message.params;
        if (StringUtils.isBlank(params)) {
            return null;
        }
        // Any params beginning with http, https included, is taken whole as the link.
        if (params.startsWith("http")) {
            return params;
        }
        // A JSON object without "url" gives null. Text that is not JSON becomes an empty object
        // and so also gives null.
        return getParams(message).optString("url", null);
    }

    /**
     * params as JSON; an empty object when it is missing or not JSON.
     */
    protected static JSONObject getParams(Message message) {
        try {
            return new JSONObject(message.params);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
