/*
 * channel is the code that UserBundleFactory logs as d_channel.
 */
package com.alnedex.hmreader.app.biz.user.domain;

import java.io.Serializable;

/**
 * A pay channel the page offers, e.g. "wxpay", "wxpay_wap", "alipay_wap", "hwpay_iap".
 */
public class PayChannel implements Serializable {
    public String channel;
    public String name;
}
