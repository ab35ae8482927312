/*
 * Callbacks through which InviteCountPresenter delivers the new-invite count or the failure
 * message, which can be null.
 */
package com.alnedex.hmreader.app.biz.user.invitefriends.view;

import com.alnedex.hmreader.app.biz.user.domain.InviteFriendsCountInfo;

public interface InviteCountView {
    void onInviteCount(InviteFriendsCountInfo countInfo);

    void onInviteCountError(String message);
}
