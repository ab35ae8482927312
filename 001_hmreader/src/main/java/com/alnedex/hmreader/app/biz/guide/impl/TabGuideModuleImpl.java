/*
 * Keeps the guide flag in a private preference file. Asking reads the flag, marking sets it, and
 * nothing here ever clears it.
 */
package com.alnedex.hmreader.app.biz.guide.impl;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.alnedex.hmreader.app.biz.guide.ITabGuideModule;

/**
 * Shows the tab guide once: a preference remembers that it was shown.
 */
public class TabGuideModuleImpl implements ITabGuideModule {

    private static final String PREFS = "tab_guide";
    private static final String KEY_SHOWN = "tab_guide_shown";

    @Override
    public void init(Application app) {
    }

    @Override
    public boolean isNeedShowTabGuide(Context context) {
        // A missing key reads as false, so a fresh install shows the guide.
        return !prefs(context).getBoolean(KEY_SHOWN, false);
    }

    @Override
    public void markTabGuideShown(Context context) {
        // apply writes to disk asynchronously, but reads made later in the same process already
        // see true.
        prefs(context).edit().putBoolean(KEY_SHOWN, true).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
