/*
 * Callbacks through which InviteFriendsPresenter delivers the invite activity or a failure
 * message, which is null when no exception came with the failure.
 */
package com.alnedex.hmreader.app.biz.user.invitefriends.view;

import com.alnedex.hmreader.app.biz.user.domain.InviteFriendsActivityInfo;

public interface InviteFriendsView {
    /** info is null when no invite activity runs. */
    void onInviteInfo(InviteFriendsActivityInfo info);

    void onInviteError(String message);
}
