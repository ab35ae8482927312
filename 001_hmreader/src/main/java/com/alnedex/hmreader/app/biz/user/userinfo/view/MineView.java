/*
 * One-method view contract that shows or hides a bubble of the mine tab by its number.
 */
package com.alnedex.hmreader.app.biz.user.userinfo.view;

/**
 * The mine tab as UserInfoAdapter sees it: bubbles 1 = VIP, 2 = app update, 3 = messages,
 * 4 = new voice.
 */
public interface MineView {
    void setBubbleVisible(int bubble, boolean visible);
}
