/*
 * Describes a reading voice and tells which of its online and offline forms are available, turning
 * a relative icon path into a full url.
 */
package com.alnedex.hmreader.app.biz.book.domain;

import com.alnedex.hmreader.app.biz.config.AppConfig;

import java.io.Serializable;

/**
 * A voice that can read books aloud (parsed from the server's anchor list). It may have an online
 * voice (synthesized by the server) and an offline one (a resource file to download).
 * type: 1 a voice of the app, 2 the user's own cloned voice.
 */
public class VirtualAnchor implements Serializable {

    public static final int TYPE_SYSTEM = 1;
    public static final int TYPE_USER_VOICE = 2;

    public String id;
    public String name;
    public String description;
    public int type = TYPE_SYSTEM;
    /** Absolute, or relative to the server. */
    public String iconUrl;
    public String onlineVoiceName;
    public String offlineVoiceName;
    public String offlineResUrl;
    public boolean verified;

    public String absoluteIconUrl() {
        // Null, empty and already absolute http, https or file urls come back unchanged; anything
        // else, such as "img/a.png", is passed to AppConfig.getUrl.
        if (iconUrl == null || iconUrl.length() == 0 || iconUrl.startsWith("http://") || iconUrl.startsWith("https://")
                || iconUrl.startsWith("file:")) {
            return iconUrl;
        }
        return AppConfig.getUrl(iconUrl);
    }

    public boolean hasOnline() {
        return onlineVoiceName != null && onlineVoiceName.length() > 0;
    }

    public boolean hasOffline() {
        // An offline voice needs both its name and its resource url; if either is empty, there is
        // no offline voice.
        return offlineVoiceName != null && offlineVoiceName.length() > 0
                && offlineResUrl != null && offlineResUrl.length() > 0;
    }

    public boolean isVerified() {
        return verified;
    }

    @Override
    public String toString() {
        // Shows only id, name and type.
        return "VirtualAnchor{id=" + id + ", name=" + name + ", type=" + type + "}";
    }
}
