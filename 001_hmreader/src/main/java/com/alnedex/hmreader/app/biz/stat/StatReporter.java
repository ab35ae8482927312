/*
 * Formats one event as a single debug line holding the statistics uid from Logger, the event id
 * and the argument map's toString.
 */
package com.alnedex.hmreader.app.biz.stat;

import com.iflytek.lab.util.Logging;
import com.iflytek.statssdk.Logger;

import java.util.Map;

/**
 * Sends one statistics event (id and arguments) with the statistics uid; here it goes to the log.
 */
public class StatReporter {

    private static final String TAG = "StatReporter";

    public static void report(String eventId, Map<String, String> args) {
        Logging.d(TAG, "uid=" + Logger.getUid() + " event=" + eventId + " args=" + args);
    }
}
