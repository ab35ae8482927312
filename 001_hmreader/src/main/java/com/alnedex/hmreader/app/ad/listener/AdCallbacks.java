/*
 * AdManager calls these with type 1. A success calls onAdLoadSuccess, then onSplashAdPresent, and
 * later onSplashAdDismissed once. Failure codes are -1 for VIP, -2 for switched off, otherwise the
 * loader's code.
 */
package com.alnedex.hmreader.app.ad.listener;

import com.alnedex.hmreader.app.ad.AdInfo;

/**
 * What the page hosting the splash ad hears from AdManager.
 */
public interface AdCallbacks {

    void onSplashAdPresent(int adType);

    void onSplashAdClicked(int adType);

    void onSplashAdDismissed(int adType);

    void onAdLoadSuccess(int adType, AdInfo adInfo);

    void onAdLoadFailed(int adType, int errorCode, String message);
}
