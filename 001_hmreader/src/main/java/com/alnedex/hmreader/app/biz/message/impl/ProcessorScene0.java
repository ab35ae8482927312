/*
 * Ignores any link and always opens the shelf tab with the book and chapter taken from the JSON
 * params.
 */
package com.alnedex.hmreader.app.biz.message.impl;

import android.content.Context;

import com.alnedex.hmreader.app.biz.common.ui.MainActivity;
import com.alnedex.hmreader.app.biz.message.domain.MessageData;

import org.json.JSONObject;

/**
 * Scene 0, book update: the shelf opens with the updated book picked out. params: {"bookId",
 * "latestChapterId"}.
 */
public class ProcessorScene0 extends DefaultProcessor {

    @Override
    public void handleMessage(Context context, MessageData messageData) {
        JSONObject params = getParams(messageData.message);
        // Missing keys fall back to "" for bookId and 0 for latestChapterId.
        MainActivity.start(context, MainActivity.HM_FRAG_SHELF, params.optString("bookId"), params.optInt("latestChapterId"));
    }
}
