/*
 * Passes a message only if its scene is in a fixed allow list and, for scenes 0, 2 and 6, the
 * matching switch in MessagePreferences is on.
 */
package com.alnedex.hmreader.app.biz.message;

import com.alnedex.hmreader.app.bean.Message;

public class SceneMessageFilter implements MessageFilter {

    /**
     * Unlisted scenes such as 9, 14 or negative values are rejected; order is irrelevant because
     * the array is scanned linearly.
     */
    private static final int[] allowedScenes = new int[]{5, 0, 1, 2, 3, 4, 6, 7, 8, 10, 11, 12, 13};

    @Override
    public boolean isAllowed(Message message) {
        if (message == null) {
            return false;
        }
        int scene = message.scene;
        if (scene == 0 && !MessagePreferences.isBookUpdateNotification()) {
            return false;
        }
        if (scene == 2 && !MessagePreferences.isGiftExpireNotification()) {
            return false;
        }
        if (scene == 6 && !MessagePreferences.isActivityNotification()) {
            return false;
        }
        boolean allowed = false;
        for (int aScene : allowedScenes) {
            if (scene == aScene) {
                allowed = true;
                break;
            }
        }
        return allowed;
    }
}
