/*
 * Carries the mode now active: true for night, false for day.
 */
package com.alnedex.hmreader.app.biz.nightmode.event;

/**
 * Posted after the app switched between day and night skin.
 */
public class SkinChangedEvent {
    public boolean nightMode;

    public SkinChangedEvent(boolean nightMode) {
        this.nightMode = nightMode;
    }
}
