/*
 * Forces a UserManager refresh only when the user id is empty, and passes no callback, so the
 * caller goes on without waiting for the account.
 */
package com.alnedex.hmreader.app.biz.user.login;

import com.alnedex.hmreader.app.biz.user.UserManager;
import com.alnedex.hmreader.app.biz.user.UserUtils;

/**
 * Makes sure an account exists before an action the server books to a user (downloads, purchases):
 * without one a visitor account is requested.
 */
public class LoginChecker {

    public static void check() {
        if (UserUtils.isUserIdEmpty(UserManager.getInstance().getUserId())) {
            UserManager.getInstance().refresh(true, null);
        }
    }
}
