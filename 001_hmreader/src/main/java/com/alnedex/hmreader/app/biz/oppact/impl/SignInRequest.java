/*
 * Sends the daily sign-in with parameters the caller builds and reports through the participation
 * callback: onStart first, then onSuccess or onError. The callback is read when each event fires
 * and may be left null.
 */
package com.alnedex.hmreader.app.biz.oppact.impl;

import android.content.Context;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.app.biz.oppact.callback.OppActParticipateCallback;
import com.alnedex.hmreader.app.biz.oppact.domain.OppActParticipateResult;
import com.alnedex.hmreader.app.biz.oppact.request.OppActApi;

import java.util.Map;

/**
 * The shelf's daily sign-in.
 */
public class SignInRequest {

    private OppActParticipateCallback callback;

    public void setCallback(OppActParticipateCallback callback) {
        this.callback = callback;
    }

    public void participate(Context context, Map<String, String> params) {
        if (callback != null) {
            callback.onStart();
        }
        OppActApi.signIn(params, new ActionCallback<OppActParticipateResult>() {
            @Override
            public void onResponse(OppActParticipateResult result) {
                if (callback != null) {
                    // A null answer is replaced by an empty result, so onSuccess never receives
                    // null; with both fields null, the result dialog shows the default title and
                    // no description.
                    callback.onSuccess(result != null ? result : new OppActParticipateResult());
                }
            }

            @Override
            public void onFailure(IflyException exception) {
                if (callback != null) {
                    callback.onError(exception);
                }
            }
        });
    }
}
