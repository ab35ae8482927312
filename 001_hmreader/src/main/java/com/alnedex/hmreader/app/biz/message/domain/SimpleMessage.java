/*
 * Plain public fields with no behaviour; nothing here fills or checks them.
 */
package com.alnedex.hmreader.app.biz.message.domain;

/**
 * Short form of a message: its type (1 = activity), the activity's end time and the user condition.
 */
public class SimpleMessage {

    public String msgId;

    public int msgType;

    public long endTime;

    public String userType;

    public String userParam;
}
