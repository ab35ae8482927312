/*
 * Follows the same shape as the client-update check, but for the promoted app. Each check call
 * sends one request, caches the raw answer under buildFlowKey and passes the parsed FlowMsg to the
 * optional callback. Nothing is kept in memory here; readers of the cache go through the
 * preference entry.
 */
package com.alnedex.hmreader.app.biz.update.check;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.PreferenceUtils;
import com.alnedex.hmreader.app.biz.update.callback.FlowUpdateCallback;
import com.alnedex.hmreader.app.biz.update.domain.FlowMsg;
import com.alnedex.hmreader.app.biz.update.repository.remote.FlowRemoteRepository;

/**
 * Asks the server for the promoted app; the answer is cached under the flow key.
 */
public class FlowUpdateChecker {

    private final FlowUpdateCallback callback;

    public FlowUpdateChecker(FlowUpdateCallback callback) {
        this.callback = callback;
    }

    public void check() {
        new FlowRemoteRepository().checkFlow(new ActionCallback<FlowMsg>() {
            @Override
            public void onRawResponse(String rawData) {
                // The key holds the client version name, so each client version has its own entry.
                PreferenceUtils.getInstance().putString(FlowRemoteRepository.buildFlowKey(), rawData);
            }

            @Override
            public void onResponse(FlowMsg response) {
                if (callback != null) {
                    callback.onFlowUpdate(response);
                }
            }

            @Override
            public void onFailure(IflyException exception) {
                if (callback != null) {
                    callback.onFlowUpdateFailure(exception);
                }
            }
        });
    }
}
