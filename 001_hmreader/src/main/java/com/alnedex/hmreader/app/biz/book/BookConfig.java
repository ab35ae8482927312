/*
 * Keeps reader settings in the "book_config" preference file: the orientation under a fixed key,
 * plus boolean and int values under keys the caller chooses. Every call fetches the file through
 * the application object, so the app must be set up first.
 */
package com.alnedex.hmreader.app.biz.book;

import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.iflytek.lab.IflyApplication;

/**
 * Settings of the reading and listening pages: screen orientation and guide counters/flags.
 */
public class BookConfig {

    private static final String KEY_ORIENTATION = "screen.orientation";
    private static final BookConfig INSTANCE = new BookConfig();

    public static BookConfig getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return IflyApplication.getApp().getSharedPreferences("book_config", 0);
    }

    /**
     * The reader's orientation, a Configuration.ORIENTATION_* value (1 portrait, 2 landscape).
     */
    public int getOrientation() {
        return prefs().getInt(KEY_ORIENTATION, Configuration.ORIENTATION_PORTRAIT);
    }

    public void setOrientation(int orientation) {
        // apply writes to disk in the background, but a read right after already sees the new
        // value.
        prefs().edit().putInt(KEY_ORIENTATION, orientation).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public void putBooleanAsync(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public void putIntAsync(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }
}
