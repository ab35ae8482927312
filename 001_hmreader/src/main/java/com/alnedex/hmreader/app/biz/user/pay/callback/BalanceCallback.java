/*
 * Receives the result of a balance query; errors carry "server" even when nothing was sent because
 * there was no user id.
 */
package com.alnedex.hmreader.app.biz.user.pay.callback;

import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.app.biz.user.domain.BalanceInfo;

/**
 * dataSource tells where the balance came from: "cache" or "server".
 */
public interface BalanceCallback {
    void onBalanceLoaded(String dataSource, BalanceInfo balanceInfo);

    void onBalanceError(String dataSource, IflyException e);
}
