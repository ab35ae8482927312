/*
 * Lazily creates one shared wrapper around a private SharedPreferences file named "user_info".
 * Booleans are written with apply and return at once, while strings and removals are written with
 * commit. Reads return the given default, or null for strings, when a key is missing.
 */
package com.alnedex.hmreader.app.biz.user.userinfo;

import android.content.Context;
import android.content.SharedPreferences;

import com.iflytek.lab.IflyApplication;

/**
 * The user's own settings file, kept apart from the app preferences (which the app clears).
 */
public class UserInfoPrefs {

    /**
     * Volatile, so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile UserInfoPrefs instance;
    private final SharedPreferences prefs;

    private UserInfoPrefs() {
        prefs = IflyApplication.getApp().getSharedPreferences("user_info", Context.MODE_PRIVATE);
    }

    public static UserInfoPrefs getInstance() {
        if (instance == null) {
            synchronized (UserInfoPrefs.class) {
                if (instance == null) {
                    instance = new UserInfoPrefs();
                }
            }
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBooleanAsync(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        // commit writes to disk before it returns, so this call blocks the calling thread.
        prefs.edit().putString(key, value).commit();
    }

    public void remove(String key) {
        prefs.edit().remove(key).commit();
    }
}
