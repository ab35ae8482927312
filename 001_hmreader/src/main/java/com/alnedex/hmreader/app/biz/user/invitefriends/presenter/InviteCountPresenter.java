/*
 * Fetches from the server how many invited friends joined after a given moment and hands the
 * count, or an error message, to the attached view. By default the moment is the time last stored
 * by markSeen, which the invite page calls each time it is created, so the count covers what is
 * new since the user last looked.
 */
package com.alnedex.hmreader.app.biz.user.invitefriends.presenter;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.app.biz.user.domain.InviteFriendsCountInfo;
import com.alnedex.hmreader.app.biz.user.invitefriends.view.InviteCountView;
import com.alnedex.hmreader.app.biz.user.userinfo.UserInfoPrefs;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;

/**
 * Counts the friends who accepted the user's invitation since the last time the user looked.
 */
public class InviteCountPresenter {

    /**
     * Holds the last-seen time as a string of epoch milliseconds and is written only by markSeen.
     */
    private static final String KEY_LAST_TIME = "invite.count.time";
    private InviteCountView view;

    public void attachView(InviteCountView view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    /** since: "0" counts from the last time the user saw the count, else a time in ms. */
    public void load(String since) {
        // Example: since "0" with nothing ever stored gives null here, which the param below turns
        // back into "0", so everything is counted.
        String from = "0".equals(since) ? UserInfoPrefs.getInstance().getString(KEY_LAST_TIME) : since;
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/invite/count"))
                .addCommonParams(true)
                .param("since", from == null ? "0" : from)
                .callback(new ActionCallback<InviteFriendsCountInfo>() {
                    @Override
                    public void onResponse(InviteFriendsCountInfo response) {
                        // The view may have been detached while the request ran; the answer is
                        // then dropped.
                        if (view != null) {
                            view.onInviteCount(response);
                        }
                    }

                    @Override
                    public void onFailure(IflyException exception) {
                        if (view != null) {
                            view.onInviteCountError(exception == null ? null : exception.getMessage());
                        }
                    }
                }));
    }

    /** The user saw the invitations: later counts start from now. */
    public static void markSeen() {
        UserInfoPrefs.getInstance().putString(KEY_LAST_TIME, String.valueOf(System.currentTimeMillis()));
    }
}
