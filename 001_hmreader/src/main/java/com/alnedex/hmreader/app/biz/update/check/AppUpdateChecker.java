/*
 * Runs one update request per check call and fans out its result. The raw answer text goes to
 * preferences under buildUpdateKey. The parsed UpdateMsg goes to AppInitializer.updateInfo, where
 * UpdateInfoProvider reads it, and then to the optional callback.
 */
package com.alnedex.hmreader.app.biz.update.check;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.PreferenceUtils;
import com.alnedex.hmreader.app.biz.common.callback.AppUpdateCallback;
import com.alnedex.hmreader.app.biz.update.domain.UpdateMsg;
import com.alnedex.hmreader.app.biz.update.repository.remote.UpdateRemoteRepository;
import com.alnedex.hmreader.common.util.AppInitializer;

/**
 * Asks the server for a new client version; the answer is cached under the update key (read back
 * when offline) and kept in AppInitializer.updateInfo.
 */
public class AppUpdateChecker {

    private final AppUpdateCallback callback;

    public AppUpdateChecker(AppUpdateCallback callback) {
        this.callback = callback;
    }

    public void check() {
        new UpdateRemoteRepository().checkUpdate(new ActionCallback<UpdateMsg>() {
            @Override
            public void onRawResponse(String rawData) {
                // Stored as received, replacing the previous entry under the same key.
                PreferenceUtils.getInstance().putString(UpdateRemoteRepository.buildUpdateKey(), rawData);
            }

            @Override
            public void onResponse(UpdateMsg response) {
                AppInitializer.updateInfo = response;
                if (callback != null) {
                    callback.onUpdateSuccess(response);
                }
            }

            @Override
            public void onFailure(IflyException exception) {
                // On failure updateInfo keeps its earlier value; only the callback hears of it.
                if (callback != null) {
                    callback.onUpdateFailure(exception);
                }
            }
        });
    }
}
