/*
 * payUrl has only a getter, so only reflection-based parsing can set it.
 */
package com.alnedex.hmreader.app.biz.user.domain;

/**
 * The Migu (VT9) recharge page address.
 */
public class MiguPayUrlInfo {
    private String payUrl;

    public String getPayUrl() {
        return payUrl;
    }
}
