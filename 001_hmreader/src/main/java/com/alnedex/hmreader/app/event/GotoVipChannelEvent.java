/*
 * Carries one string with the VIP channel request, stored as given.
 */
package com.alnedex.hmreader.app.event;

/**
 * Asks the main screen to show the store's VIP channel.
 */
public class GotoVipChannelEvent {

    public String data;

    public GotoVipChannelEvent(String data) {
        this.data = data;
    }
}
