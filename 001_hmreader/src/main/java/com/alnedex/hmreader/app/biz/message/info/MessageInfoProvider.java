/*
 * Answers the mine tab's question through one shared instance; each hasNewInfo call builds a fresh
 * UnreadMessagePresenter and counts the unread visible messages stored on the device, with no
 * network request.
 */
package com.alnedex.hmreader.app.biz.message.info;

import com.alnedex.hmreader.app.biz.message.presenter.UnreadMessagePresenter;
import com.alnedex.hmreader.app.biz.user.userinfo.manager.UserInfoProvider;

/**
 * Tells the mine tab whether there are unread messages.
 */
public class MessageInfoProvider implements UserInfoProvider {

    private static final MessageInfoProvider PROVIDER = new MessageInfoProvider();

    public static MessageInfoProvider getProvider() {
        return PROVIDER;
    }

    @Override
    public boolean hasNewInfo() {
        return new UnreadMessagePresenter().getUnreadSummary().count > 0;
    }
}
