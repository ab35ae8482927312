/*
 * Empty interface; ActivityLifecycleTracker keeps one as its optional listener.
 */
package com.alnedex.hmreader.app.biz.message.callback;

public interface MessageCallback {
}
