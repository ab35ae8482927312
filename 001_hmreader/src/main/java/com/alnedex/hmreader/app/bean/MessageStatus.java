/*
 * Pairs a message id with its read status, where STATUS_READ (1) marks it read.
 */
package com.alnedex.hmreader.app.bean;

import java.io.Serializable;

/**
 * The read state of one message. status: 1 read.
 */
public class MessageStatus implements Serializable {

    public static final int STATUS_READ = 1;

    public String msgId;
    public int status;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
}
