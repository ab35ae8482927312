/*
 * Gives AdListener empty defaults so subclasses override only the events they need, and a close
 * event only logs. A VIP tap starts the user module's VIP flow from the hosting activity.
 * Depending on the result code, the ad view is detached from its parent and reported through
 * onAdClosed.
 */
package com.alnedex.hmreader.app.ad.listener;

import android.content.Context;
import android.view.ViewGroup;

import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.Logging;
import com.alnedex.hmreader.app.ad.domain.AdParam;
import com.alnedex.hmreader.app.ad.ui.AdView;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.user.domain.VipStatus;
import com.alnedex.hmreader.app.biz.user.vip.callback.VipOpenCallback;
import com.alnedex.hmreader.app.biz.user.vip.callback.VipQueryCallback;

public abstract class AdListenerAdapter implements AdListener {

    @Override
    public void onAdPrepared() {
    }

    @Override
    public void onAdFailed(AdParam adParam, IflyException e) {
    }

    @Override
    public void onAdShown(AdView adView) {
    }

    @Override
    public void onAdClicked(AdView adView) {
    }

    @Override
    public void onAdClosed(AdView adView) {
        Logging.d("advert", "广告被关闭了");
    }

    @Override
    public void onVipClick(final AdView adView) {
        // Nothing happens unless the view's context is an HMBaseActivity, because openVIP needs
        // that activity.
        Context context = adView.getContext();
        //跳转VIP体验
        if (context instanceof HMBaseActivity) {
            final HMBaseActivity activity = (HMBaseActivity) context;
            AppModule.getUserModule().openVIP(activity, new VipOpenCallback() {
                @Override
                public void onResult(int openResult) {
                    // Result 2 removes the ad only after a fresh VIP query confirms VIP status,
                    // result 3 removes it at once, and any other code is only logged.
                    if (openResult == 2) {
                        // 重新查询VIP状态，确认是VIP后才移除广告
                        AppModule.getUserModule().queryVIPInfo(true, new VipQueryCallback() {
                            @Override
                            public void onSuccess(VipStatus vipStatus) {
                                // A null status or a non-VIP status leaves the ad in place, and a
                                // query error is ignored.
                                if (vipStatus != null && vipStatus.isVip()) {
                                    removeAdView(adView);
                                }
                            }

                            @Override
                            public void onError(IflyException e) {

                            }
                        });
                    } else if (openResult == 3) {
                        removeAdView(adView);
                    } else {
                        Logging.d("djtang","RESULT_FAILED");
                    }
                }
            }, "7", activity.getLogBundle());
        }
    }

    /**
     * Removes the view only while it is attached. onAdClosed fires after removal, so an override
     * sees a detached view, and a second call on an already detached view does nothing.
     */
    private void removeAdView(AdView adView) {
        ViewGroup vadView = (ViewGroup) adView.getParent();
        if (vadView != null) {
            vadView.removeView(adView);
            onAdClosed(adView);
        }
    }
}
