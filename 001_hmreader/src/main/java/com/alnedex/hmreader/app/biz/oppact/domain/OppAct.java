/*
 * Serializable activity record filled from the server's answer. type decides what a tap does, and
 * an endTime above zero makes the module drop the activity once that time has passed.
 */
package com.alnedex.hmreader.app.biz.oppact.domain;

import com.alnedex.hmreader.app.biz.config.ConfigManager;

import java.io.Serializable;

/**
 * An operations activity as the server describes it. type: 5 login reward, 6 reward to receive,
 * 7 app to download or open, 8 VIP order reward, 9 popup with a reward; other types open linkUrl.
 */
public class OppAct implements Serializable {

    public long id;

    public int type;

    public String title;

    public String description;

    public String coverUrl;

    /**
     * Web page, or for type 7 the APK to download.
     */
    public String linkUrl;

    /**
     * For type 7: the package name of the app.
     */
    public String linkContent;

    public String deepLink;

    /**
     * 1: the reward is received automatically when the popup comes up.
     */
    public int receiveMode;

    /**
     * Minutes to wait before the popup shows.
     */
    public int dialogResTime;

    public boolean isShowIcon;

    public long startTime;

    public long endTime;

    /**
     * The popup loads its cover through this method rather than from coverUrl directly.
     */
    public String absoluteCoverUrl() {
        return ConfigManager.resolveUrl(coverUrl);
    }

    public String desc() {
        // Log label: id 12, type 6 and title "Gift" give "[12/6]Gift".
        return "[" + id + "/" + type + "]" + title;
    }
}
