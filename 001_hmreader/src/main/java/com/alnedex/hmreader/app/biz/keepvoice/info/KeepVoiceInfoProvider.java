/*
 * A shared provider with no state that the user info manager can poll. It keeps no flag of its own
 * and asks the voice module each time whether a new voice exists.
 */
package com.alnedex.hmreader.app.biz.keepvoice.info;

import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.user.userinfo.manager.UserInfoProvider;

/**
 * Reminds the user of a cloned voice that is ready.
 */
public class KeepVoiceInfoProvider implements UserInfoProvider {

    private static final KeepVoiceInfoProvider PROVIDER = new KeepVoiceInfoProvider();

    public static KeepVoiceInfoProvider getProvider() {
        return PROVIDER;
    }

    @Override
    public boolean hasNewInfo() {
        return AppModule.getVoiceModule().hasNewVoice();
    }
}
