/*
 * Provides an IMessageModule that does nothing: every void method has an empty body and both
 * getters return null. Callers can therefore hold a message module without any messaging
 * behaviour, but must cope with null from the two getters.
 */
package com.alnedex.hmreader.app.biz.share;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.alnedex.hmreader.app.bean.Message;
import com.alnedex.hmreader.app.biz.message.IMessageModule;
import com.alnedex.hmreader.app.biz.message.MessageFilter;
import com.alnedex.hmreader.app.biz.message.MessageHandler;
import com.alnedex.hmreader.app.biz.message.domain.UnreadBundle;

public class NoneMessageImpl implements IMessageModule {

    @Override
    public void init(Application application) {

    }

    @Override
    public void addMessageFilter(MessageFilter filter) {

    }

    @Override
    public void setMessageHandler(MessageHandler handler) {

    }

    @Override
    public MessageHandler getMessageHandler() {
        // Always null; setMessageHandler does not store its argument, so a handler that was set is
        // never returned here.
        return null;
    }

    @Override
    public void debug(Activity context) {

    }

    @Override
    public void gotoMessageSettings(Context context, Bundle extra) {

    }

    @Override
    public void gotoMessageCenter(Context context, Bundle extra) {

    }

    @Override
    public UnreadBundle queryUnreadMessageBundle() {
        // Always null, so code that reads unread counts through this module gets no bundle and
        // must check for null.
        return null;
    }

    @Override
    public void showAppMessage(Message message) {

    }

}
