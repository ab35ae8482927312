/*
 * Writes activity events to the log under the module's tag, labelling each activity with desc().
 * Failures go to the error log together with the code, page and fromBg.
 */
package com.alnedex.hmreader.app.biz.oppact.statistics;

import android.os.Bundle;

import com.iflytek.lab.util.Logging;
import com.alnedex.hmreader.app.biz.oppact.domain.OppAct;

/**
 * Logs what the user does with operations activities.
 */
public class OppActStatistics {

    private static final String TAG = "IOppModule";

    public static void reportShown(String page, OppAct act) {
        // act must not be null, because desc() is called on it directly.
        Logging.d(TAG, "展示活动" + act.desc() + "，页面：" + page);
    }

    public static void reportClicked(String page, OppAct act) {
        Logging.d(TAG, "点击活动" + act.desc() + "，页面：" + page);
    }

    public static void reportClosed(String page, OppAct act) {
        Logging.d(TAG, "关闭活动" + act.desc() + "，页面：" + page);
    }

    public static void logParticipate(OppAct act) {
        Logging.d(TAG, "参加活动" + act.desc());
    }

    /**
     * page may be null, and string concatenation then logs it as "null".
     */
    public static void logParticipateFailed(String page, String code, OppAct act, int fromBg, Bundle extra) {
        Logging.e(TAG, "参加活动" + act.desc() + "失败，错误码：" + code + "，页面：" + page + "，fromBg：" + fromBg);
    }

    public static void logDeepLinkOpen(OppAct act) {
        Logging.d(TAG, "打开活动应用" + act.desc() + "：" + act.deepLink);
    }
}
