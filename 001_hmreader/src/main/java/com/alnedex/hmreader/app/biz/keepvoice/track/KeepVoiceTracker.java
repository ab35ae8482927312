/*
 * Sends fixed event ids for the voice tab and its guide to the stat reporter.
 */
package com.alnedex.hmreader.app.biz.keepvoice.track;

import com.alnedex.hmreader.app.biz.stat.StatReporter;

import java.util.HashMap;

/**
 * Events of the voice tab and its guide.
 */
public class KeepVoiceTracker {

    public static void logTabGuideShow() {
        report("FT_VOICE_GUIDE_SHOW");
    }

    public static void logTabGuideClick() {
        report("FT_VOICE_GUIDE_CLICK");
    }

    public static void logVoiceTabClick() {
        report("FT_VOICE_TAB_CLICK");
    }

    private static void report(String eventId) {
        // Each event goes out with a fresh, empty parameter map, so no extra fields are attached.
        StatReporter.report(eventId, new HashMap<String, String>());
    }
}
