/*
 * Keeps one shared tracker whose resumeTime marks the start of the current interval. Each onPause
 * reports the elapsed milliseconds and restarts the interval.
 */
package com.alnedex.hmreader.app.biz.stat.tracker;

import com.alnedex.hmreader.app.biz.stat.StatReporter;

import java.util.HashMap;

/**
 * Time the home screen was used, reported at each pause (counted from the previous pause).
 */
public class PageTracker {

    private static final PageTracker INSTANCE = new PageTracker();
    /**
     * Starts when the class is loaded, so the first report counts from then.
     */
    private long resumeTime = System.currentTimeMillis();

    public static PageTracker getInstance() {
        return INSTANCE;
    }

    public void onPause() {
        HashMap<String, String> args = new HashMap<>();
        args.put("d_duration", String.valueOf(System.currentTimeMillis() - resumeTime));
        StatReporter.report("EVENT_PAGE_MAIN_DURATION", args);
        resumeTime = System.currentTimeMillis();
    }
}
