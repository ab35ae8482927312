/*
 * Pairs a message with its raw push object and orders instances by sendTime, newest first. A
 * missing message counts as time 0 and sorts last; for example, times 5 and 9 sort as 9, then 5.
 */
package com.alnedex.hmreader.app.biz.message.domain;

import android.support.annotation.NonNull;

import com.alnedex.hmreader.app.bean.Message;

/**
 * A message together with the raw push it came from (a UMessage for Umeng pushes, null for app
 * messages). Natural order: newest first, so a sorted queue shows the latest message first.
 */
public class MessageData implements Comparable<MessageData> {

    public Message message;

    public Object payload;

    @Override
    public int compareTo(@NonNull MessageData other) {
        long mine = message != null ? message.sendTime : 0;
        long theirs = other.message != null ? other.message.sendTime : 0;
        return Long.compare(theirs, mine);
    }
}
