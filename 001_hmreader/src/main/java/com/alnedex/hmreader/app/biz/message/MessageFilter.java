/*
 * Contract for a yes-or-no test on whether a Message may pass.
 */
package com.alnedex.hmreader.app.biz.message;

import com.alnedex.hmreader.app.bean.Message;

/**
 * 消息过滤器
 */

public interface MessageFilter {
    boolean isAllowed(Message message);
}
