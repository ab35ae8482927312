/*
 * Keeps boolean flags in the app's "shelf_preferences" store through one shared instance; every
 * read and write looks the store up again from the application in mode 0 (Context.MODE_PRIVATE),
 * so nothing is cached here.
 */
package com.alnedex.hmreader.app.biz.shelf;

import android.content.SharedPreferences;

import com.iflytek.lab.IflyApplication;

/**
 * Flags of the shelf and listening pages (guides shown or closed).
 */
public class ShelfPreferences {

    private static final ShelfPreferences INSTANCE = new ShelfPreferences();

    public static ShelfPreferences getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return IflyApplication.getApp().getSharedPreferences("shelf_preferences", 0);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    /**
     * apply() changes the in-memory values at once and writes to disk in the background, so a
     * getBoolean right after this already sees the new value.
     */
    public void putBooleanAsync(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }
}
