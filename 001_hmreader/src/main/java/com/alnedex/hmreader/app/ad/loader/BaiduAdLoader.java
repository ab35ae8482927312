/*
 * Turns an ad fetched by BaiduAdProvider into an AdView and relays that view's events to the
 * caller's AdListener. The provider reports either onDataLoaded with the ad or onDataPrepared, and
 * onDataPrepared is always treated here as failure. Impressions and clicks from the view go back
 * through the same provider instance, so they are recorded against the NativeResponse that was
 * fetched.
 */
package com.alnedex.hmreader.app.ad.loader;

import android.content.Context;
import android.graphics.Bitmap;

import com.baidu.mobad.feeds.NativeResponse;
import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.app.ad.domain.AdData;
import com.alnedex.hmreader.app.ad.domain.AdParam;
import com.alnedex.hmreader.app.ad.listener.AdDataListener;
import com.alnedex.hmreader.app.ad.listener.AdListener;
import com.alnedex.hmreader.app.ad.provider.AdProvider;
import com.alnedex.hmreader.app.ad.provider.BaiduAdProvider;
import com.alnedex.hmreader.app.ad.ui.AdView;
import com.alnedex.hmreader.app.biz.book.readstat.BookReadStat;

class BaiduAdLoader implements AdLoader {

    private Context context;

    BaiduAdLoader(Context context) {
        this.context = context;
    }

    @Override
    public void load(final Context context, final AdParam params, final AdListener listener) {
        // A new provider is made for each load, and the closures below keep it, so reports reach
        // the instance that fetched the data.
        final AdProvider provider = new BaiduAdProvider();
        provider.load(context, params, new AdDataListener<NativeResponse>() {
            @Override
            public void onDataPrepared() {
                if (listener != null) {
                    listener.onAdFailed(params, new IflyException("-10000", "加载广告失败"));
                }
            }

            @Override
            public void onDataLoaded(final AdData<NativeResponse> data) {
                // With no listener no view is built, and the fetched ad is dropped.
                if (listener != null) {
                    final AdView view = new AdView(context);
                    view.setAdData(data);
                    view.setAdParam(params);
                    view.setOnAdListener(new AdView.AdViewListener() {
                        @Override
                        public void onImageLoaded(Bitmap bitmap) {
                            // The caller gets the view only once its image has loaded, not when
                            // the view is created.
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
                            // The SDK click report runs first, then the caller is notified, then
                            // the reader's click statistic is recorded under the unit id.
                            provider.reportClick(data, view);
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
        });
    }
}
