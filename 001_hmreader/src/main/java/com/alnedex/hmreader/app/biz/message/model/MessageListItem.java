/*
 * Pairs a message with its row state; the message centre's adapter sets read when a row is tapped
 * and leaves out rows whose visible flag is false.
 */
package com.alnedex.hmreader.app.biz.message.model;

import com.alnedex.hmreader.app.bean.Message;

/**
 * One row of the message centre.
 */
public class MessageListItem {

    public Message message;

    public boolean read;

    /**
     * Marks the row where the user stopped reading last time ("上次读到这里").
     */
    public boolean lastRead;

    public boolean visible = true;

    public MessageListItem(Message message, boolean read) {
        this.message = message;
        this.read = read;
    }

    public void setLastRead(boolean lastRead) {
        this.lastRead = lastRead;
    }
}
