/*
 * Wraps the server's VIP codes in predicates: status says whether the user is VIP now and
 * detailStatus refines it. Each predicate checks both fields, so an inconsistent pair matches none
 * of them.
 */
package com.alnedex.hmreader.app.biz.user.domain;

import java.io.Serializable;

/**
 * VIP state of the user as the server reports it.
 */
public class VipStatus implements Serializable {

    /** status: the user is VIP; detailStatus: VIP, not about to expire. */
    public static final int IS_VIP_DETAIL_STATUS_OPEN = 1;
    /** detailStatus: VIP that expires within a few days. */
    public static final int IS_VIP_FAST_EXPIRED = 2;
    /** detailStatus: not VIP any more, the VIP has expired. */
    public static final int NOT_VIP_EXPIRED = 3;
    /** detailStatus: never opened VIP. */
    public static final int NOT_VIP_NOT_OPEN = 4;

    public int status;
    /**
     * Defaults to never opened, so an object whose detailStatus is never set reads as not open.
     */
    public int detailStatus = NOT_VIP_NOT_OPEN;
    public long expireTime;
    public long renewTime;
    public int autoRenew;

    public boolean isVip() {
        return status == IS_VIP_DETAIL_STATUS_OPEN;
    }

    public boolean isAutoRenew() {
        // Only 1 counts; 0 or any other value means no auto-renew.
        return autoRenew == 1;
    }

    public boolean isVipFastExpired() {
        // Status 1 with detailStatus 2 is fast expiring; status 0 with detailStatus 2 matches none
        // of the predicates.
        return isVip() && detailStatus == IS_VIP_FAST_EXPIRED;
    }

    public boolean isVipExpired() {
        // Needs status other than 1, so a VIP whose detailStatus is 3 is not reported as expired.
        return !isVip() && detailStatus == NOT_VIP_EXPIRED;
    }

    public boolean isVipNotOpen() {
        return !isVip() && detailStatus == NOT_VIP_NOT_OPEN;
    }

    @Override
    public String toString() {
        return "VipStatus{status=" + status + ", detailStatus=" + detailStatus + ", expireTime=" + expireTime + "}";
    }
}
