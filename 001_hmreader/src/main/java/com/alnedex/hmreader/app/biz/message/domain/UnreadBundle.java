/*
 * The bubble text is worked out once in the constructor. The fields are public, so changing count
 * later leaves unreadCount stale.
 */
package com.alnedex.hmreader.app.biz.message.domain;

import com.alnedex.hmreader.app.bean.Message;

/**
 * Unread summary of the message centre: the count as shown on the bubble and the newest message.
 */
public class UnreadBundle {

    /**
     * Text for the bubble, e.g. "3" or "99+"; empty when nothing is unread.
     */
    public String unreadCount;

    public int count;

    public Message latestMessage;

    public UnreadBundle(int count, Message latestMessage) {
        this.count = count;
        this.latestMessage = latestMessage;
        // For example, 0 or -2 gives "", 99 gives "99", and 100 gives "99+".
        this.unreadCount = count <= 0 ? "" : (count > 99 ? "99+" : String.valueOf(count));
    }
}
