/*
 * Overrides the link handling: every such message opens the user's voice list with null as the
 * second argument, whatever params it carries.
 */
package com.alnedex.hmreader.app.biz.message.impl;

import android.content.Context;

import com.alnedex.hmreader.app.biz.book.anchor.ui.MyVoiceListActivity;
import com.alnedex.hmreader.app.biz.message.domain.MessageData;

/**
 * Scene 7, personal voice library ready: the user's voice list.
 */
public class ProcessorScene7 extends DefaultProcessor {

    @Override
    public void handleMessage(Context context, MessageData messageData) {
        MyVoiceListActivity.showMyVoice(context, null);
    }
}
