/*
 * Receives an ad view's lifecycle events: preparation, failure with the request parameters and
 * exception, shown, clicked, closed, and a tap on its VIP option.
 */
package com.alnedex.hmreader.app.ad.listener;

import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.app.ad.domain.AdParam;
import com.alnedex.hmreader.app.ad.ui.AdView;

public interface AdListener {

    void onAdPrepared();

    void onAdFailed(AdParam adParam, IflyException e);

    void onAdShown(AdView adView);

    void onAdClicked(AdView adView);

    void onAdClosed(AdView adView);

    void onVipClick(AdView adView);

}
