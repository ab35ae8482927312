/*
 * Plain holder passed from the order request to the pay step; toString prints both fields.
 */
package com.alnedex.hmreader.app.biz.user.domain;

/**
 * An order the server created, with the signed payment the pay SDK needs.
 */
public class PayOrderInfo {
    public String orderId;
    public String paySign;

    @Override
    public String toString() {
        return "PayOrderInfo{orderId=" + orderId + ", paySign=" + paySign + "}";
    }
}
