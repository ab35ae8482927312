/*
 * Receives whether the mine tab's reminder dot should show.
 */
package com.alnedex.hmreader.app.biz.user.userinfo.manager;

/**
 * Shows or hides the reminder dot of the mine tab.
 */
public interface UserInfoObserver {
    void showReminder(boolean show);
}
