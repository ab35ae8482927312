/*
 * Passes a voice-state change on to the user info manager so that reminders are worked out again.
 */
package com.alnedex.hmreader.app.biz.keepvoice.helper;

import com.alnedex.hmreader.app.biz.user.userinfo.manager.UserInfoManager;

public class KeepVoiceHelper {

    /** The new-voice state changed: the mine tab's reminder is worked out again. */
    public static void refresh() {
        UserInfoManager.getInstance().refresh();
    }
}
