/*
 * Plain holder for the invite activity the server reports.
 */
package com.alnedex.hmreader.app.biz.user.domain;

/**
 * The running invite-friends activity; inviterGiftType 2 = coins, 4 = VIP days.
 */
public class InviteFriendsActivityInfo {
    public String activityId;
    public String title;
    public String url;
    public int inviterGiftType;

    @Override
    public String toString() {
        // Leaves out title and url; only the id and gift type are printed.
        return "InviteFriendsActivityInfo{activityId=" + activityId + ", inviterGiftType=" + inviterGiftType + "}";
    }
}
