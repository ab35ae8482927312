/*
 * Builds the log bundle handed to pay pages and reports the VIP page's events through
 * PayStatistics, each with the page path, the activity's log bundle and key/value string pairs.
 */
package com.alnedex.hmreader.app.biz.user.bundle;

import android.app.Activity;
import android.os.Bundle;

import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.biz.user.domain.OpenVIPOrder;
import com.alnedex.hmreader.app.biz.user.stat.PayStatistics;

/**
 * Log bundles for the pay pages and the VIP page's events.
 */
public class UserBundleFactory {

    public static final String KEY_FROM = "log.from";

    /** The activity's log bundle plus where the purchase was started from. */
    public static Bundle createBundle(Activity activity, String from) {
        // Starts empty, so an activity that is not an HMBaseActivity, or a null log bundle, still
        // yields a bundle holding only KEY_FROM.
        Bundle bundle = new Bundle();
        if (activity instanceof HMBaseActivity) {
            Bundle logBundle = ((HMBaseActivity) activity).getLogBundle();
            if (logBundle != null) {
                bundle.putAll(logBundle);
            }
        }
        // Put after putAll, so from replaces any log.from already in the activity's bundle.
        bundle.putString(KEY_FROM, from);
        return bundle;
    }

    public static void prepare(HMBaseActivity activity, String from) {
        PayStatistics.report("FT_VIP_VIEW", activity.getPagePath(), activity.getLogBundle(), "d_from", from);
    }

    public static void payCancelled(String pagePath, Bundle logBundle, OpenVIPOrder order) {
        PayStatistics.report("FT_VIP_PAY_CANCEL", pagePath, logBundle, orderArgs(order, null));
    }

    public static void payFailed(String pagePath, Bundle logBundle, OpenVIPOrder order, String error) {
        PayStatistics.report("FT_VIP_PAY_FAIL", pagePath, logBundle, orderArgs(order, error));
    }

    /**
     * Flat key, value pairs; a null order or channel gives null values but keeps every key, so
     * payCancelled with a null order still sends d_productid, d_orderid, d_channel and d_error,
     * all null.
     */
    private static String[] orderArgs(OpenVIPOrder order, String error) {
        return new String[]{"d_productid", order == null ? null : order.productId,
                "d_orderid", order == null ? null : order.orderId,
                "d_channel", order == null || order.channel == null ? null : order.channel.channel,
                "d_error", error};
    }
}
