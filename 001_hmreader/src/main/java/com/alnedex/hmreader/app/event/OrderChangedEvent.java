/*
 * Holds the changed order's type as an unchecked int.
 */
package com.alnedex.hmreader.app.event;

/**
 * Posted when an order (VIP, purchase) changed.
 */
public class OrderChangedEvent {

    public int type;

    public OrderChangedEvent(int type) {
        this.type = type;
    }
}
