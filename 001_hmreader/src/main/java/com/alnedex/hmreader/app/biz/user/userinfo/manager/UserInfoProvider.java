package com.alnedex.hmreader.app.biz.user.userinfo.manager;

/**
 * Something the mine tab reminds the user of (messages, app update, new voice).
 */
public interface UserInfoProvider {
    /** True while the provider has something new for the user. */
    boolean hasNewInfo();
}
