/*
 * Callback through which a caller receives the uid string once it is assigned.
 */
package com.alnedex.hmreader.app.biz.common;

/**
 * Hears the uid the statistics SDK assigns to this installation.
 */
public interface OnLoggerUidListener {
    void onLoggerUid(String uid);
}
