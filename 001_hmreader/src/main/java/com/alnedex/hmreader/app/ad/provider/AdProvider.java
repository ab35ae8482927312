/*
 * Contract for one ad source: fetch an ad for a placement, then report impressions and clicks on
 * the shown view.
 */
package com.alnedex.hmreader.app.ad.provider;

import android.content.Context;
import android.view.View;

import com.alnedex.hmreader.app.ad.domain.AdData;
import com.alnedex.hmreader.app.ad.domain.AdParam;
import com.alnedex.hmreader.app.ad.listener.AdDataListener;

public interface AdProvider {
    void load(Context context, AdParam param, AdDataListener listener);

    void reportImpression(AdData data, View adView);

    void reportClick(AdData data, View adView);
}
