/*
 * Wraps callback-style HTTP requests in RxJava Observables that emit one ApiResult and then
 * complete. The request is sent anew on each subscription, and failures arrive as result codes,
 * never as onError.
 */
package com.alnedex.hmreader.app.biz.update.repository.remote;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.app.biz.common.domain.ConfigFileInfo;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.app.biz.config.ConfigManager;
import com.alnedex.hmreader.app.rx.ApiResult;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * App-level server requests.
 */
public class AppApi {

    /**
     * The address of a configuration file (type 1: web-site rules); version is the one the
     * client has, or null. Emits one result: 0 success, 1 server error, 2 network error.
     */
    public static Observable<ApiResult<ConfigFileInfo>> getConfigFile(final int type, final String version) {
        // Observable.create defers the request until subscription, so two subscribers mean two
        // requests.
        return Observable.create(new ObservableOnSubscribe<ApiResult<ConfigFileInfo>>() {
            @Override
            public void subscribe(final ObservableEmitter<ApiResult<ConfigFileInfo>> emitter) {
                HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance()
                        .newRequest()
                        .url(AppConfig.getConfigFileUrl())
                        .param("type", type)
                        .param("version", version)
                        .addCommonParams(true)
                        .callback(new ActionCallback<ConfigFileInfo>() {
                            @Override
                            public void onResponse(ConfigFileInfo response) {
                                ApiResult<ConfigFileInfo> result = new ApiResult<>(0);
                                if (response != null) {
                                    // The address passes through ConfigManager.resolveUrl before
                                    // callers see it. A null body skips this and is emitted as
                                    // code 0 with null data, so callers must check data.
                                    response.url = ConfigManager.resolveUrl(response.url);
                                }
                                result.data = response;
                                emitter.onNext(result);
                                emitter.onComplete();
                            }

                            @Override
                            public void onFailure(IflyException exception) {
                                // Only the client's network error code maps to 2; every other
                                // failure, including server-side ones, becomes 1.
                                int errorType = HttpClientHolder.ERROR_NETWORK.equals(exception.getCode()) ? 2 : 1;
                                emitter.onNext(new ApiResult<ConfigFileInfo>(errorType));
                                emitter.onComplete();
                            }
                        }));
            }
        });
    }
}
