/*
 * Requests the Migu recharge URL from the server and reports each step of that request to the
 * MiguPayView given at construction. The view is held for the helper's whole lifetime with no
 * detach, so every callback goes straight to it.
 */
package com.alnedex.hmreader.app.biz.user.pay.presenter.impl;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.app.biz.user.domain.MiguPayUrlInfo;
import com.alnedex.hmreader.app.biz.user.pay.contract.MiguPayView;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;

/**
 * Asks the server for the Migu (VT9) recharge page of the user.
 */
public class VT9PayHelper {

    /**
     * Required: the callbacks call it without a null check.
     */
    private final MiguPayView view;

    public VT9PayHelper(MiguPayView view) {
        this.view = view;
    }

    public void requestMiguPayUrl() {
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/pay/migu/url"))
                .addCommonParams(true)
                .callback(new ActionCallback<MiguPayUrlInfo>() {
                    @Override
                    public void onStart() {
                        view.onMigupayUrlStart();
                    }

                    @Override
                    public void onResponse(MiguPayUrlInfo response) {
                        // A null body becomes a failure with code "-2", so the view hears
                        // onMigupayUrlFailed instead of a success with nothing to open.
                        if (response == null) {
                            onFailure(new IflyException("-2", "数据解析失败"));
                            return;
                        }
                        view.onMigupayUrlSuccess(response);
                    }

                    @Override
                    public void onFailure(IflyException exception) {
                        view.onMigupayUrlFailed(exception);
                    }

                    @Override
                    public void onFinish() {
                        // Lets the view undo what it did in onMigupayUrlStart, after either
                        // outcome.
                        view.onMigupayUrlEnd();
                    }
                }));
    }
}
