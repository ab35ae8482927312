/*
 * Asks the update server for the latest version and tells an attached view whether it is newer
 * than the running build. The view attaches and detaches itself, and a reply that arrives after
 * detachView is dropped.
 */
package com.alnedex.hmreader.app.biz.user.userinfo.presenter;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.util.IflyHelper;
import com.alnedex.hmreader.app.biz.update.domain.UpdateMsg;
import com.alnedex.hmreader.app.biz.update.repository.remote.UpdateRemoteRepository;

/**
 * Checks for a newer app version for the mine tab's update bubble.
 */
public class UserInfoPresenter {

    public interface UpdateCallback {
        void onUpdateAvailable(UpdateMsg msg);

        void onUpdateNone();
    }

    private UpdateCallback callback;

    public void attachView(UpdateCallback callback) {
        this.callback = callback;
    }

    public void detachView() {
        callback = null;
    }

    public void checkUpdate() {
        new UpdateRemoteRepository().checkUpdate(new ActionCallback<UpdateMsg>() {
            @Override
            public void onRawResponse(String rawData) {
                // The result comes through the raw body, not onResponse, which is left empty. A
                // null message is reported as no update.
                UpdateMsg msg = UpdateRemoteRepository.parseUpdateMsg(rawData);
                if (callback == null) {
                    return;
                }
                // Only a strictly higher version code counts: server 105 against installed 105
                // gives onUpdateNone.
                if (msg != null && msg.getUpdateVersionCode() > IflyHelper.getVersionCode()) {
                    callback.onUpdateAvailable(msg);
                } else {
                    callback.onUpdateNone();
                }
            }

            @Override
            public void onResponse(UpdateMsg response) {
            }
        });
    }
}
