/*
 * A single shared provider whose answer depends only on the last parsed update check kept in
 * AppInitializer.updateInfo.
 */
package com.alnedex.hmreader.app.biz.update.check;

import com.iflytek.lab.util.IflyHelper;
import com.alnedex.hmreader.app.biz.user.userinfo.manager.UserInfoProvider;
import com.alnedex.hmreader.common.util.AppInitializer;

/**
 * Tells the mine tab that a newer client version is available.
 */
public class UpdateInfoProvider implements UserInfoProvider {

    private static final UpdateInfoProvider PROVIDER = new UpdateInfoProvider();

    public static UpdateInfoProvider getProvider() {
        return PROVIDER;
    }

    @Override
    public boolean hasNewInfo() {
        // False until a check has succeeded. With installed code 120, a server code of 121 gives
        // true and 120 gives false.
        return AppInitializer.updateInfo != null
                && AppInitializer.updateInfo.getUpdateVersionCode() > IflyHelper.getVersionCode();
    }
}
