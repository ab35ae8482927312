/*
 * Receives the stages of loading ad configuration: preparation, the loaded configs, or failure.
 */
package com.alnedex.hmreader.app.ad.listener;

import com.alnedex.hmreader.app.ad.domain.AppAdConfigs;

public interface AdConfigListener {

    void onConfigPrepared();

    void onConfigLoaded(AppAdConfigs appAdConfigs);

    void onConfigFailed();
}
