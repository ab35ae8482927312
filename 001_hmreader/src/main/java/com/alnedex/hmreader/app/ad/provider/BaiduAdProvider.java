/*
 * Fetches native ads through BaiduNative for one placement and converts the first result into an
 * AdData for an AdDataListener. Success calls onDataLoaded. An error, an empty list, a null first
 * entry or a first entry without an image URL each call onDataPrepared, which callers treat as
 * failure. The SDK's NativeResponse is kept in AdData.nativeData so impression and click reports
 * can be forwarded to it later. Only the network error and the empty list are also sent to
 * ExceptionHandler under error.ad.baidu.
 */
package com.alnedex.hmreader.app.ad.provider;

import android.content.Context;
import android.view.View;

import com.baidu.mobad.feeds.BaiduNative;
import com.baidu.mobad.feeds.NativeErrorCode;
import com.baidu.mobad.feeds.NativeResponse;
import com.baidu.mobad.feeds.RequestParameters;
import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.ad.domain.AdData;
import com.alnedex.hmreader.app.ad.domain.AdParam;
import com.alnedex.hmreader.app.ad.listener.AdDataListener;
import com.alnedex.hmreader.common.util.ExceptionHandler;

import java.util.List;

public class BaiduAdProvider implements AdProvider {

    @Override
    public void load(Context context, final AdParam params, final AdDataListener listener) {
        Logging.d("advert", "开始加载百度广告，广告位ID：" + params.unitId + ", " + params.w + "*" + params.h);
        // Callbacks are attached to the BaiduNative instance when it is constructed. The request
        // itself is sent by makeRequest at the end of this method.
        BaiduNative baiduNative = new BaiduNative(context, params.unitId, new BaiduNative.BaiduNativeNetworkListener() {
            @Override
            public void onNativeLoad(List<NativeResponse> list) {
                // With a null listener results are dropped, though onNativeFail still reports
                // errors.
                if (listener != null) {
                    if (ListUtils.isEmpty(list)) {
                        Logging.d("advert", "没有百度广告数据返回");
                        ExceptionHandler.report("error.ad.baidu", new Exception("load baidu ad failed, no ad data response"));
                        listener.onDataPrepared();
                    } else {
                        Logging.d("advert", "加载百度广告成功，返回" + list.size() + "条广告");
                        // Only the first ad is used even when several return; for example, a list
                        // of three yields AdData built from index 0.
                        NativeResponse nativeResponse = list.get(0);
                        // A null first entry or an entry without an image is treated as no
                        // data, so the caller is told through onDataPrepared.
                        if (nativeResponse != null) {
                            if (!StringUtils.isEmpty(nativeResponse.getImageUrl())) {
                                AdData<NativeResponse> adData = new AdData<NativeResponse>();
                                // isDownloadApp picks both the type and the button label, matching
                                // the values IflyAdProvider derives from adtype.
                                adData.type = nativeResponse.isDownloadApp() ? "download" : "redirect";
                                adData.title = nativeResponse.getTitle();
                                adData.subTitle = nativeResponse.getDesc();
                                adData.imgUrl = nativeResponse.getImageUrl();
                                adData.iconUrl = nativeResponse.getIconUrl();
                                // Fields this SDK response does not supply are set to null, not
                                // empty strings, so consumers get null for the landing URL,
                                // deeplink and tracking lists.
                                adData.landingUrl = null;
                                adData.downloadType = null;
                                adData.packageName = nativeResponse.getAppPackage();
                                adData.deeplink = null;
                                adData.clickText = nativeResponse.isDownloadApp() ? "点击下载" : "了解详情";
                                adData.imprUrls = null;
                                adData.clickUrls = null;
                                adData.instDownStartUrls = null;
                                adData.instDownSuccUrls = null;
                                adData.instInstallStartUrls = null;
                                adData.instInstallSuccUrls = null;
                                // The size comes from the main picture, not from the requested
                                // params.w and params.h.
                                adData.w = nativeResponse.getMainPicWidth();
                                adData.h = nativeResponse.getMainPicHeight();
                                adData.source = "百度广告";
                                // Kept so reportImpression and reportClick can reach the SDK
                                // object.
                                adData.nativeData = nativeResponse;
                                listener.onDataLoaded(adData);
                            } else {
                                Logging.e("advert", "第一条百度广告图片url为空");
                                listener.onDataPrepared();
                            }
                        } else {
                            Logging.e("advert", "第一条百度广告数据为空");
                            listener.onDataPrepared();
                        }
                    }
                }
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                Logging.d("advert", "百度广告加载失败，errorCode：" + errorCode);
                ExceptionHandler.report("error.ad.baidu", new Exception("load baidu ad error (" + errorCode + ")"));
                if (listener != null) {
                    listener.onDataPrepared();
                }
            }
        });

        RequestParameters parameter;
        // Builds the size request from AdParam and sends it. Results come back asynchronously
        // through the listener above.
        parameter = new RequestParameters.Builder()
                .setWidth(params.w)
                .setHeight(params.h)
                .downloadAppConfirmPolicy(1)
                .build();
        baiduNative.makeRequest(parameter);

    }

    @Override
    public void reportImpression(AdData data, View adView) {
        Logging.d("advert", "百度广告展示监控上报");
        // Anything but a NativeResponse in nativeData, including null, makes this a no-op, so data
        // from another provider is ignored.
        if (data.nativeData != null && data.nativeData instanceof NativeResponse) {
            NativeResponse response = (NativeResponse) data.nativeData;
            response.recordImpression(adView);
        }
    }

    @Override
    public void reportClick(AdData data, View adView) {
        Logging.d("advert", "百度广告点击监控上报");
        // Same guard as reportImpression. The click itself is handled by
        // NativeResponse.handleClick with the shown view.
        if (data.nativeData != null && data.nativeData instanceof NativeResponse) {
            NativeResponse response = (NativeResponse) data.nativeData;
            response.handleClick(adView);
        }
    }

}
