/*
 * Lazily builds one shared InAppMessageDispatcher as the MessageService, checking for null again
 * inside a class-level lock before creating it.
 */
package com.alnedex.hmreader.app.biz.message;

import com.alnedex.hmreader.app.biz.message.impl.InAppMessageDispatcher;

public class MessageServiceProvider {

    private static MessageService instance;

    public static MessageService getInstance() {
        if (instance == null) {
            synchronized (MessageServiceProvider.class) {
                if (instance == null) {
                    instance = new InAppMessageDispatcher();
                }
            }
        }
        return instance;
    }
}
