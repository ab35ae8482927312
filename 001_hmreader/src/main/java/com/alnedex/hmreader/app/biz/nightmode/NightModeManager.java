/*
 * Keeps one instance that changes SkinManager's mode and then posts a SkinChangedEvent on event
 * group 1; asking for the mode already active does nothing and posts nothing. The event always
 * follows the switch, so receivers find the new mode already in place.
 */
package com.alnedex.hmreader.app.biz.nightmode;

import com.alnedex.hmreader.app.biz.nightmode.event.SkinChangedEvent;
import com.iflytek.lab.eventbus.EventBusManager;
import com.iflytek.lab.skin.SkinManager;

/**
 * Switches the app's skin between day and night and tells the pages (SkinChangedEvent, event
 * group 1) when it changed.
 */
public class NightModeManager {

    public static final int EVENT_GROUP = 1;

    private static final NightModeManager INSTANCE = new NightModeManager();

    private NightModeManager() {
    }

    public static NightModeManager getInstance() {
        return INSTANCE;
    }

    public void enableNightMode() {
        setNightMode(true);
    }

    public void enableDayMode() {
        setNightMode(false);
    }

    private void setNightMode(boolean night) {
        SkinManager skinManager = SkinManager.getInstance();
        if (skinManager.isNightMode() == night) {
            return;
        }
        skinManager.setNightMode(night);
        EventBusManager.post(EVENT_GROUP, new SkinChangedEvent(night));
    }
}
