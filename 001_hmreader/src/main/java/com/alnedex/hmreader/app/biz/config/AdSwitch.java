/*
 * A single switch, fixed to true, saying VIP members read without ads.
 */
package com.alnedex.hmreader.app.biz.config;

/**
 * Ad switches of the client.
 */
public class AdSwitch {

    // VIP members read without ads
    public static boolean isVipAdFree() {
        return true;
    }
}
