/*
 * Receives the outcome of an app-update check: the UpdateMsg on success, or the IflyException on
 * failure.
 */
package com.alnedex.hmreader.app.biz.common.callback;

import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.app.biz.update.domain.UpdateMsg;

public interface AppUpdateCallback {

    void onUpdateSuccess(UpdateMsg updateMsg);

    void onUpdateFailure(IflyException e);
}
