/*
 * Serializable so the chosen package can be carried to the pay step; UserBundleFactory.orderArgs
 * reads productId, orderId and channel from it for logging.
 */
package com.alnedex.hmreader.app.biz.user.domain;

import java.io.Serializable;

/**
 * A VIP package the user chose on the VIP page, with the pay channel; orderId is set once the
 * server created the order.
 */
public class OpenVIPOrder implements Serializable {
    public String productId;
    public String productName;
    public String price;
    public PayChannel channel;
    public String orderId;
}
