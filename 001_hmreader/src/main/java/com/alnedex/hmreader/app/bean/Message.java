/*
 * Holds one push or in-app message as plain public fields, with two helpers. One tells whether it
 * is an activity message, and the other whether its end time has passed.
 */
package com.alnedex.hmreader.app.bean;

import com.iflytek.lab.util.DateTimeUtil;

import java.io.Serializable;

/**
 * A push or in-app message (parsed with Gson from the server or built from a push's extras).
 * scene picks the handler, notifyType says where it shows (0 in the app when in front, 1 as a
 * notification), userType/userParam which users see it.
 */
public class Message implements Serializable {

    public static final int TYPE_NOTICE = 0;
    public static final int TYPE_ACTIVITY = 1;

    public String msgId;
    public String title;
    public String text;
    public String imgUrl;
    public String userType;
    public String userParam;
    public String params;
    public String button;
    public String ext;
    public int scene;
    public int notifyType;
    public int hasAction;
    public long sendTime;
    /** 0 notice, 1 activity. */
    public int msgType;
    /** When an activity message ends, epoch millis; 0 for never. */
    public long endTime;

    public String getMsgId() {
        return msgId;
    }

    public String getUserType() {
        return userType;
    }

    public boolean isActivityMessage() {
        return msgType == TYPE_ACTIVITY;
    }

    /**
     * Compares against server time, not the device clock. An endTime of 0 or less never expires,
     * and an end equal to the current server time already counts as expired.
     */
    public boolean isOutOfDate() {
        return endTime > 0 && endTime <= DateTimeUtil.getServerTime();
    }

    @Override
    public String toString() {
        return "Message{msgId=" + msgId + ", title=" + title + ", scene=" + scene + ", notifyType=" + notifyType + "}";
    }
}
