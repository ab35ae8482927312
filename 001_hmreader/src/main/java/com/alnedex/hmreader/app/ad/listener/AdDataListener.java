/*
 * Receives the stages of loading typed ad data: preparation and the loaded result.
 */
package com.alnedex.hmreader.app.ad.listener;

import com.alnedex.hmreader.app.ad.domain.AdData;

public interface AdDataListener<T> {

    void onDataPrepared();

    void onDataLoaded(AdData<T> adData);
}
