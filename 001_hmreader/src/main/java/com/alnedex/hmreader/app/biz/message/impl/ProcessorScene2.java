/*
 * Ignores params and links entirely: every such message opens the main screen on the mine tab,
 * with no book and chapter 0.
 */
package com.alnedex.hmreader.app.biz.message.impl;

import android.content.Context;

import com.alnedex.hmreader.app.biz.common.ui.MainActivity;
import com.alnedex.hmreader.app.biz.message.domain.MessageData;

/**
 * Scene 2, gift about to expire: the mine tab, where the account and its gifts are.
 */
public class ProcessorScene2 extends DefaultProcessor {

    @Override
    public void handleMessage(Context context, MessageData messageData) {
        MainActivity.start(context, MainActivity.HM_FRAG_MY, null, 0);
    }
}
