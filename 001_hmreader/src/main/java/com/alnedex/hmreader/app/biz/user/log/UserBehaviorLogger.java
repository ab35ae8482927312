/*
 * Each public method sends one fixed event id for the mine tab through PayStatistics, together
 * with the page path and log bundle of the activity passed in.
 */
package com.alnedex.hmreader.app.biz.user.log;

import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.biz.user.stat.PayStatistics;

/**
 * Events of the mine tab's entries.
 */
public class UserBehaviorLogger {

    public static void logPageEnter(HMBaseActivity activity) {
        log("FT_MINE_ENTER", activity);
    }

    public static void logBrowseHistoryClick(HMBaseActivity activity) {
        log("FT_MINE_HISTORY", activity);
    }

    public static void logDownloadClick(HMBaseActivity activity) {
        log("FT_MINE_DOWNLOAD", activity);
    }

    public static void logAccountClick(HMBaseActivity activity) {
        log("FT_MINE_ACCOUNT", activity);
    }

    public static void logRechargeClick(HMBaseActivity activity) {
        log("FT_MINE_RECHARGE", activity);
    }

    /**
     * A null activity drops the event without a report, since the page path and log bundle both
     * come from it.
     */
    private static void log(String eventId, HMBaseActivity activity) {
        if (activity != null) {
            PayStatistics.report(eventId, activity.getPagePath(), activity.getLogBundle());
        }
    }
}
