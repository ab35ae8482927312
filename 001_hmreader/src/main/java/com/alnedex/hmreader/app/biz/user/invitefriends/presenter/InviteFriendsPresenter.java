/*
 * Loads the current invite-friends activity from the server and passes it, or the failure message,
 * to the attached view. With no view attached the result is dropped.
 */
package com.alnedex.hmreader.app.biz.user.invitefriends.presenter;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.app.biz.user.domain.InviteFriendsActivityInfo;
import com.alnedex.hmreader.app.biz.user.invitefriends.view.InviteFriendsView;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;

/**
 * Loads the running invite-friends activity.
 */
public class InviteFriendsPresenter {

    /**
     * Set by attachView and cleared by detachView; the callbacks check it because a request can
     * finish after the screen is gone.
     */
    private InviteFriendsView view;

    public void attachView(InviteFriendsView view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    public void load() {
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/invite/activity"))
                .addCommonParams(true)
                .callback(new ActionCallback<InviteFriendsActivityInfo>() {
                    @Override
                    public void onResponse(InviteFriendsActivityInfo response) {
                        if (view != null) {
                            // The response goes to the view unchecked, null included.
                            view.onInviteInfo(response);
                        }
                    }

                    @Override
                    public void onFailure(IflyException exception) {
                        if (view != null) {
                            // A null exception gives a null message instead of throwing.
                            view.onInviteError(exception == null ? null : exception.getMessage());
                        }
                    }
                }));
    }
}
