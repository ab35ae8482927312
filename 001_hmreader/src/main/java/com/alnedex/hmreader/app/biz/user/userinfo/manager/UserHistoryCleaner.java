/*
 * Sends a POST that clears the user's browse history on the server. An optional action runs after
 * the server answers successfully.
 */
package com.alnedex.hmreader.app.biz.user.userinfo.manager;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.Logging;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;

/**
 * Clears the user's browse history on the server.
 */
public class UserHistoryCleaner {

    public void clear() {
        // Sends the request with no action to run afterwards.
        clear(null);
    }

    public void clear(final Runnable onCleared) {
        // The response body is not read; any successful answer counts as cleared.
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/user/history/clear"))
                .addCommonParams(true)
                .post()
                .callback(new ActionCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The action runs only on success. A failure is only logged, and the
                        // caller hears nothing.
                        if (onCleared != null) {
                            onCleared.run();
                        }
                    }

                    @Override
                    public void onFailure(IflyException exception) {
                        Logging.e("UserHistoryCleaner", "清除浏览记录失败 " + exception);
                    }
                }));
    }
}
