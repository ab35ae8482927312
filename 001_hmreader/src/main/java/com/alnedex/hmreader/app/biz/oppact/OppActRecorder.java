/*
 * Keeps the records in the private preferences file "oppact_records", one key per activity id; the
 * single instance is created on first use under a lock.
 */
package com.alnedex.hmreader.app.biz.oppact;

import android.content.Context;
import android.content.SharedPreferences;

import com.iflytek.lab.IflyApplication;
import com.alnedex.hmreader.app.biz.oppact.domain.OppAct;
import com.alnedex.hmreader.app.biz.oppact.domain.OppContent;

/**
 * Remembers the popup activities the user has accepted, so they do not pop up again.
 */
public class OppActRecorder {

    private static OppActRecorder instance;

    private final SharedPreferences prefs;

    private OppActRecorder() {
        prefs = IflyApplication.getApp().getSharedPreferences("oppact_records", Context.MODE_PRIVATE);
    }

    public static synchronized OppActRecorder getInstance() {
        if (instance == null) {
            instance = new OppActRecorder();
        }
        return instance;
    }

    public void record(OppContent content) {
        if (content != null && content.activity != null) {
            // The value is the acceptance time in milliseconds; recording the same id again
            // overwrites it, and null content or activity is ignored.
            prefs.edit().putLong(key(content.activity), System.currentTimeMillis()).apply();
        }
    }

    public boolean isRecorded(OppAct act) {
        // Only the key's presence is checked; the stored time is not read.
        return prefs.contains(key(act));
    }

    private static String key(OppAct act) {
        return "act_" + act.id;
    }
}
