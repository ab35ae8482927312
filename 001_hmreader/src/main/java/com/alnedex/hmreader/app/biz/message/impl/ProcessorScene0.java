package com.alnedex.hmreader.app.biz.message.impl;

import android.content.Context;
import android.os.Bundle;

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
        Bundle extras = new Bundle();
        extras.putString("update_book_id", params.optString("bookId"));
        extras.putInt("update_book_latestChapterId", params.optInt("latestChapterId"));
        openMain(context, MainActivity.HM_FRAG_SHELF, extras);
    }
}
