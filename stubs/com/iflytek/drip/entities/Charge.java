// Stand-in for the maker's payment SDK charge: the signed order that the server hands the app.
package com.iflytek.drip.entities;

import com.iflytek.drip.exception.DripPayException;

public class Charge {
    public final String paySign;

    private Charge(String paySign) {
        this.paySign = paySign;
    }

    public static Charge from(String paySign) throws DripPayException {
        if (paySign == null || paySign.length() == 0) {
            throw new DripPayException("empty pay sign");
        }
        return new Charge(paySign);
    }
}
