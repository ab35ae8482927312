/*
 * Receives the result of a promoted-app check: the parsed answer, or the failure.
 */
package com.alnedex.hmreader.app.biz.update.callback;

import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.app.biz.update.domain.FlowMsg;

public interface FlowUpdateCallback {

    void onFlowUpdate(FlowMsg flowMsg);

    void onFlowUpdateFailure(IflyException e);
}
