/*
 * Plain server data holder with no behaviour.
 */
package com.alnedex.hmreader.app.biz.user.domain;

/**
 * Number of friends who accepted the user's invitation since the given time.
 */
public class InviteFriendsCountInfo {
    public int total;
    public long lastTime;
}
