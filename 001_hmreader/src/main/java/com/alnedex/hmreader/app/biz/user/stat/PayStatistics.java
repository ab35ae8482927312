/*
 * Builds the argument maps of recharge events and sends them through StatReporter. Every event
 * carries the page path and the "log." values of a log bundle. Payment events also carry the
 * order's id, money and channel when they are known.
 */
package com.alnedex.hmreader.app.biz.user.stat;

import android.app.Activity;
import android.os.Bundle;

import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.biz.stat.StatReporter;
import com.alnedex.hmreader.app.biz.user.domain.RechargeOrder2;

import java.util.HashMap;

/**
 * Recharge and pay events.
 */
public class PayStatistics {

    public static void logRechargeView(String pagePath, Bundle logBundle) {
        report("FT_RECHARGE_VIEW", pagePath, logBundle);
    }

    public static void logPayCancel(Activity activity, RechargeOrder2 order) {
        String pagePath = null;
        Bundle logBundle = null;
        // Any other kind of activity gives no page path or bundle, so the event goes out with an
        // empty d_pagepath.
        if (activity instanceof HMBaseActivity) {
            pagePath = ((HMBaseActivity) activity).getPagePath();
            logBundle = ((HMBaseActivity) activity).getLogBundle();
        }
        report("FT_RECHARGE_CANCEL", pagePath, logBundle, orderArgs(order));
    }

    public static void logPayError(String pagePath, Bundle logBundle, RechargeOrder2 order) {
        report("FT_RECHARGE_FAIL", pagePath, logBundle, orderArgs(order));
    }

    private static String[] orderArgs(RechargeOrder2 order) {
        if (order == null) {
            // A missing order just means no order arguments; it is not an error.
            return new String[0];
        }
        return new String[]{"d_orderid", order.orderId,
                "d_money", order.amount == null ? null : order.amount.money,
                "d_channel", order.payChannel == null ? null : order.payChannel.channel};
    }

    /** Reports an event with the page path, the "log.*" values of the log bundle and key/value pairs. */
    public static void report(String eventId, String pagePath, Bundle logBundle, String... keyValues) {
        HashMap<String, String> args = new HashMap<>();
        args.put("d_pagepath", pagePath == null ? "" : pagePath);
        if (logBundle != null) {
            for (String key : logBundle.keySet()) {
                Object value = logBundle.get(key);
                if (key.startsWith("log.") && (value instanceof String || value instanceof Number)) {
                    args.put(key, String.valueOf(value));
                }
            }
        }
        // Reads keyValues two at a time and drops a pair whose value is null. For example,
        // {"d_orderid", "7", "d_money", null} adds only d_orderid, and an unpaired last key is
        // ignored. These pairs go in after the bundle values, so they win on equal keys.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                args.put(keyValues[i], keyValues[i + 1]);
            }
        }
        StatReporter.report(eventId, args);
    }
}
