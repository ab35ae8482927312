/*
 * Reports how the VIP purchase page ended through one of three int codes; no other values are
 * defined here.
 */
package com.alnedex.hmreader.app.biz.user.vip.callback;

/**
 * Result of the VIP purchase page: 3 = VIP opened (server confirmed), 2 = page left without a
 * confirmed order (the status should be queried again), 1 = failed.
 */
public interface VipOpenCallback {
    int RESULT_FAILED = 1;
    int RESULT_CANCELED = 2;
    int RESULT_SUCCESS = 3;

    void onResult(int result);
}
