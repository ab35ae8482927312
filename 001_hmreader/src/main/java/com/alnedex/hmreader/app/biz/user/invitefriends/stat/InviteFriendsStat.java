/*
 * Reports a click on the invite-friends entry as the FT_INVITE_CLICK event through PayStatistics,
 * with the activity id under d_activityid.
 */
package com.alnedex.hmreader.app.biz.user.invitefriends.stat;

import android.os.Bundle;

import com.alnedex.hmreader.app.biz.user.stat.PayStatistics;

public class InviteFriendsStat {

    public static void report(String pagePath, Bundle logBundle, String activityId) {
        PayStatistics.report("FT_INVITE_CLICK", pagePath, logBundle, "d_activityid", activityId);
    }
}
