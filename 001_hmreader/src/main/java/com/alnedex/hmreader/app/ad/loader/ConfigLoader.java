/*
 * Fetches the app's ad configuration through AdConfigApi and passes each stage to an optional
 * AdConfigListener. The raw response is cached. Parsed configs are stored in the static
 * AdLoader.adConfigs of the ad package before the listener hears of them. A failure asks
 * AdConfigApi to retry with the same callback, but only while a listener is set.
 */
package com.alnedex.hmreader.app.ad.loader;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.app.ad.AdLoader;
import com.alnedex.hmreader.app.ad.api.AdConfigApi;
import com.alnedex.hmreader.app.ad.domain.AppAdConfigs;
import com.alnedex.hmreader.app.ad.listener.AdConfigListener;

public class ConfigLoader {
    private AdConfigListener listener;

    public void load() {
        AdConfigApi.load(new ActionCallback<AppAdConfigs>() {

            @Override
            public void onStart() {
                super.onStart();
                onConfigPrepared();
            }

            @Override
            public void onRawResponse(String rawData) {
                super.onRawResponse(rawData);
                AdConfigApi.cacheRawResponse(rawData);
            }

            // This is set once onResponse runs and is read in onFinish. It lives on the callback
            // object, so a retry that reuses this callback keeps its value.
            private boolean loaded;

            @Override
            public void onResponse(AppAdConfigs response) {
                loaded = true;
                onConfigResponse(response);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onConfigFailed runs from onFinish only when no configs were delivered.
                if (!loaded) {
                    onConfigFailed();
                }
            }

            @Override
            public void onFailure(IflyException exception) {
                onRetry();
            }

            private void onRetry() {
                if (listener != null) {
                    AdConfigApi.retry(this);
                }
            }

            private void onConfigPrepared() {
                if (listener != null) {
                    listener.onConfigPrepared();
                }
            }

            private void onConfigResponse(AppAdConfigs configs) {
                AdLoader.adConfigs = configs;
                if (listener != null) {
                    listener.onConfigLoaded(configs);
                }
            }

            private void onConfigFailed() {
                if (listener != null) {
                    listener.onConfigFailed();
                }
            }
        });
    }
}
