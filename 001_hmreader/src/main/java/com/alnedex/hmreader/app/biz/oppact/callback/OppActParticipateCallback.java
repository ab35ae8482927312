/*
 * Callback of a participation or sign-in request: onStart when the request goes out, then
 * onSuccess or onError with its outcome.
 */
package com.alnedex.hmreader.app.biz.oppact.callback;

import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.app.biz.oppact.domain.OppActParticipateResult;

public interface OppActParticipateCallback {

    void onStart();

    void onSuccess(OppActParticipateResult result);

    void onError(IflyException e);
}
