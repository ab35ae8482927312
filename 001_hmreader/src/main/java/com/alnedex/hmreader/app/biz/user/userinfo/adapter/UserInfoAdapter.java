/*
 * Decides for each numbered bubble of the mine view whether it shows. It asks the matching module
 * for news and checks whether the bubble was cleared. Clearing only marks the bubble; the view
 * changes only when refreshBubble is called again.
 */
package com.alnedex.hmreader.app.biz.user.userinfo.adapter;

import android.util.SparseBooleanArray;

import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.message.domain.UnreadBundle;
import com.alnedex.hmreader.app.biz.user.userinfo.view.MineView;

/**
 * Decides which bubbles of the mine tab show: a bubble shows while there is something new for it
 * and the user has not cleared it.
 */
public class UserInfoAdapter {

    private final MineView view;
    /**
     * A missing entry reads as false. No code removes an entry, so a cleared bubble stays hidden
     * for the adapter's whole lifetime.
     */
    private final SparseBooleanArray cleared = new SparseBooleanArray();

    public UserInfoAdapter(MineView view) {
        this.view = view;
    }

    public void refreshBubble(int bubble) {
        view.setBubbleVisible(bubble, !cleared.get(bubble) && hasNews(bubble));
    }

    public void clearBubble(int bubble) {
        cleared.put(bubble, true);
    }

    private boolean hasNews(int bubble) {
        switch (bubble) {
            case 1:
                return AppModule.getUserModule().getVipStatus().isVipFastExpired();
            case 2:
                // Refreshed only when an update was found.
                return true;
            case 3:
                UnreadBundle unread = AppModule.getMessageModule().queryUnreadMessageBundle();
                return unread != null && unread.count > 0;
            case 4:
                return AppModule.getVoiceModule().hasNewVoice();
            // Unknown bubble numbers never show.
            default:
                return false;
        }
    }
}
