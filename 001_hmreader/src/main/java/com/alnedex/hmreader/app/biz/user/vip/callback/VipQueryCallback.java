/*
 * Receives the outcome of a VIP status query: the status on success or the exception on error.
 */
package com.alnedex.hmreader.app.biz.user.vip.callback;

import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.app.biz.user.domain.VipStatus;

public interface VipQueryCallback {
    void onSuccess(VipStatus vipStatus);

    void onError(IflyException e);
}
