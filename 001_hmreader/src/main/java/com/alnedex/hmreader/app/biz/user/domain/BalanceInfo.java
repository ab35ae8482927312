/*
 * Serializable so a balance can be passed between screens in an Intent or Bundle.
 */
package com.alnedex.hmreader.app.biz.user.domain;

import java.io.Serializable;

/**
 * Account balance: reading coins, VT9 (Migu) balance and vouchers (-1 when the account has none).
 */
public class BalanceInfo implements Serializable {
    public int balance;
    public float vt9Balance;
    public int vouBalance = -1;
}
