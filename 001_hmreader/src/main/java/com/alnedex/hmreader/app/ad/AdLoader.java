/*
 * Picks a Baidu native ad slot by the free height it is given, builds an ad view that starts
 * requesting that slot, and reports the request to the reading stats. initBaiduSdk registers the
 * app id from resources on the Baidu SDK's AdView, using the application context.
 */
package com.alnedex.hmreader.app.ad;

import android.app.Activity;

import com.baidu.mobads.AdView;
import com.iflytek.lab.util.Logging;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.ad.baidu.BaiduNativeADView;
import com.alnedex.hmreader.app.ad.domain.AppAdConfigs;
import com.alnedex.hmreader.app.biz.book.readstat.BookReadStat;
import com.alnedex.hmreader.app.biz.common.HMApp;

public class AdLoader {

    public static AppAdConfigs adConfigs;

    private static final String TAG = AdLoader.class.getName();

    /**
     * Builds each ad view for createAdView; it is nested and private, so the factory is reachable
     * only through this class.
     */
    public static class AdViewFactory {

        /**
         * The listener is set before requestAd, because the view's load callbacks do nothing while
         * no listener is set.
         */
        private static BaiduNativeADView buildAdView(Activity activity, String placeId, int width, int height, BaiduNativeADView.AdListener listener) {
            BaiduNativeADView adView = new BaiduNativeADView(activity);
            adView.setADListener(listener);
            adView.requestAd(placeId, width, height,false);
            BookReadStat.reportReaderAdRequest(placeId);
            return adView;
        }

    }


    /**
     * Height thresholds are strict and checked from largest down. For example, height 400 gets the
     * 600x300 slot, height 501 gets 600x500, and height 120 or less returns null without creating
     * a view.
     */
    public static BaiduNativeADView createAdView(Activity activity, int width, int height, BaiduNativeADView.AdListener listener) {
        BaiduNativeADView adView = null;
        if (height > 500) {
            Logging.d("advert", "加载高度大于500的广告");
            adView = AdViewFactory.buildAdView(activity, activity.getString(R.string.ad_place_id_600x500), width, height, listener);
        } else if (height > 300) {
            Logging.d("advert", "加载高度在300~500之间的广告");
            adView = AdViewFactory.buildAdView(activity, activity.getString(R.string.ad_place_id_600x300), width, height, listener);
        } else if (height > 120) {
            Logging.d("advert", "加载高度在120~300之间的广告");
            adView = AdViewFactory.buildAdView(activity, activity.getString(R.string.ad_place_id_800x120), width, height, listener);
        } else {
            Logging.d("advert", "empty space is too small " + width + "*" + height);
            return null;

        }
        return adView;
    }

    public static void initBaiduSdk() {
        AdView.setAppSid(HMApp.getApp(), HMApp.getApp().getString(R.string.baidu_mssp_app_id));
    }
}
