/*
 * Event bus payload carrying an UnreadBundle as a public, mutable field set at construction.
 */
package com.alnedex.hmreader.app.biz.message;

import com.iflytek.lab.eventbus.BaseEvent;
import com.alnedex.hmreader.app.biz.message.domain.UnreadBundle;

public class UnreadMessagesEvent extends BaseEvent {

    public UnreadBundle unreadBundle;

    public UnreadMessagesEvent(UnreadBundle unreadBundle) {
        this.unreadBundle = unreadBundle;
    }
}
