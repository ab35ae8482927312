/*
 * Receives the steps of the Migu pay URL request made by VT9PayHelper: start, then success or
 * failure, then end.
 */
package com.alnedex.hmreader.app.biz.user.pay.contract;

import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.app.biz.user.domain.MiguPayUrlInfo;

public interface MiguPayView {
    void onMigupayUrlStart();

    void onMigupayUrlSuccess(MiguPayUrlInfo miguPayUrlInfo);

    void onMigupayUrlFailed(IflyException e);

    void onMigupayUrlEnd();
}
