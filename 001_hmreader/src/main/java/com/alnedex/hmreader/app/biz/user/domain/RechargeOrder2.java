/*
 * Serializable together with its nested Amount, so the whole choice can be passed between screens;
 * every field type must stay Serializable for that to keep working.
 */
package com.alnedex.hmreader.app.biz.user.domain;

import java.io.Serializable;

/**
 * A recharge the user chose on the recharge page: amount and pay channel; orderId is set once the
 * server created the order.
 */
public class RechargeOrder2 implements Serializable {
    public Amount amount;
    public PayChannel payChannel;
    public String orderId;

    /**
     * Static nested, so an Amount serializes on its own without an enclosing RechargeOrder2
     * instance.
     */
    public static class Amount implements Serializable {
        /** Price in yuan. */
        public String money;
        /** Reading coins the recharge gives. */
        public int coin;
    }
}
