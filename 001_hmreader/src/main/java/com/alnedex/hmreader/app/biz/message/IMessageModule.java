/*
 * Declares the message module contract: showing in-app messages, registering filters, querying
 * unread counts, opening the message center and settings screens, and holding one replaceable
 * MessageHandler through a setter and getter pair.
 */
package com.alnedex.hmreader.app.biz.message;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.alnedex.hmreader.app.bean.Message;
import com.alnedex.hmreader.app.biz.IBaseModule;
import com.alnedex.hmreader.app.biz.message.domain.UnreadBundle;

public interface IMessageModule extends IBaseModule {

    void showAppMessage(Message message);

    /**
     * 添加消息过滤器
     */
    void addMessageFilter(MessageFilter filter);

    UnreadBundle queryUnreadMessageBundle();

    void gotoMessageCenter(Context context, Bundle bundle);

    void gotoMessageSettings(Context context, Bundle bundle);

    void debug(Activity activity);

    void setMessageHandler(MessageHandler handler);

    MessageHandler getMessageHandler();
}
