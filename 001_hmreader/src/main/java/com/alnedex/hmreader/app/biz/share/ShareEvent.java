/*
 * Plain event object; ShareModuleImpl posts it with the platform the share SDK reports and the
 * book's id.
 */
package com.alnedex.hmreader.app.biz.share;

/**
 * Posted on event group 6 after a book was shared; channel is the share platform.
 */
public class ShareEvent {
    public String channel;
    public String bookId;

    public ShareEvent(String channel, String bookId) {
        this.channel = channel;
        this.bookId = bookId;
    }
}
