/*
 * Builds an AdView for an ad fetched by IflyAdProvider and relays the view's events to the
 * caller's AdListener. onDataPrepared from the provider is mapped to a failure. A click opens the
 * ad's target from here: a deeplink in another app if one is set and can be started, otherwise the
 * landing page in the in-app web view. Impression and click tracking go back through the provider
 * instance that produced the data.
 */
package com.alnedex.hmreader.app.ad.loader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.ad.domain.AdData;
import com.alnedex.hmreader.app.ad.domain.AdParam;
import com.alnedex.hmreader.app.ad.listener.AdDataListener;
import com.alnedex.hmreader.app.ad.listener.AdListener;
import com.alnedex.hmreader.app.ad.provider.AdProvider;
import com.alnedex.hmreader.app.ad.provider.IflyAdProvider;
import com.alnedex.hmreader.app.ad.ui.AdView;
import com.alnedex.hmreader.app.biz.book.readstat.BookReadStat;
import com.alnedex.hmreader.app.biz.common.ui.HMWebViewActivity;
import com.alnedex.hmreader.common.util.ExceptionHandler;

class IflyAdLoader implements AdLoader {

    @Override
    public void load(final Context context, final AdParam params, final AdListener listener) {
        final AdProvider provider = new IflyAdProvider();
        provider.load(context, params, new AdDataListener() {

            @Override
            public void onDataLoaded(final AdData data) {
                // When there is no listener nothing is built, and the ad is dropped.
                if (listener != null) {
                    final AdView view = new AdView(context);
                    view.setAdData(data);
                    view.setAdParam(params);
                    view.setOnAdListener(new AdView.AdViewListener() {
                        @Override
                        public void onImageLoaded(Bitmap bitmap) {
                            // The caller gets the view only after its image has loaded.
                            listener.onAdShown(view);
                        }

                        @Override
                        public void onLoadFailed() {
                            listener.onAdFailed(params, new IflyException("-10000", "加载广告失败"));
                        }

                        @Override
                        public void onImpression() {
                            provider.reportImpression(data, view);
                        }

                        @Override
                        public void onClick() {
                            // Tracking is sent before the target opens. The caller and the reading
                            // statistic are told afterwards.
                            provider.reportClick(data, view);
                            openAdTarget(context, data);
                            listener.onAdClicked(view);
                            BookReadStat.reportReaderAdClick(params.unitId);
                        }

                        @Override
                        public void onVipClick() {
                            listener.onVipClick(view);
                        }

                        @Override
                        public void onClose() {
                            listener.onAdClosed(view);
                        }

                        @Override
                        public void onReady() {
                            listener.onAdPrepared();
                        }
                    });
                }
            }

            @Override
            public void onDataPrepared() {
                // onDataPrepared is the provider's no-data or error signal and becomes onAdFailed
                // with code -10000.
                if (listener != null) {
                    listener.onAdFailed(params, new IflyException("-10000", "加载广告失败"));
                }
            }
        });
    }

    /**
     * Opens the deeplink if present; falls back to the landing page otherwise.
     */
    private static void openAdTarget(Context context, AdData adData) {
        try {
            boolean isOpened = false;
            String deeplink = adData.deeplink;
            // A blank deeplink skips straight to the landing page.
            if (!StringUtils.isBlank(deeplink)) {
                try {
                    Intent deeplinkIntent = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK lets startActivity work when the context is not an Activity, such
                    // as an application context.
                    deeplinkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    deeplinkIntent.setData(Uri.parse(deeplink));
                    context.startActivity(deeplinkIntent);
                    // isOpened is set only after startActivity returns. If it throws, for example
                    // when no app handles the URI, the catch below leaves it false and the landing
                    // page is tried.
                    isOpened = true;
                } catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
            }

            if (!isOpened) {
                String url = adData.landingUrl;
                if (!StringUtils.isBlank(url)) {
                    // Opens the landing page in the app's web view with an empty title. A blank
                    // URL means nothing opens.
                    HMWebViewActivity.start(context, "", url);
                }
            }

        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }
}
