/*
 * Bundles a loaded ad's type, the request parameters it was loaded with and its view, so
 * AdManager.showExitAd can attach that same view again later.
 */
package com.alnedex.hmreader.app.ad;

import com.alnedex.hmreader.app.ad.domain.AdParam;
import com.alnedex.hmreader.app.ad.ui.AdView;

/**
 * A loaded ad that can be shown again, e.g. the splash ad on leaving the app.
 */
public class AdInfo {

    public int adType;

    public AdParam param;

    public AdView adView;

    public AdInfo(int adType, AdParam param, AdView adView) {
        this.adType = adType;
        this.param = param;
        this.adView = adView;
    }
}
