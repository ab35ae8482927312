/*
 * Static accessors for the saved playback speed in a private preferences file. An unset speed
 * reads as 1.0.
 */
package com.alnedex.hmreader.app.player;

import android.content.Context;
import android.content.SharedPreferences;

import com.iflytek.lab.IflyApplication;

/**
 * The listening settings kept between runs: the speaking speed (1.0 is normal).
 */
public class PlayerPrefs {

    private static final String PREFS = "player_prefs";
    private static final String KEY_SPEED = "speed";

    private PlayerPrefs() {
    }

    private static SharedPreferences prefs() {
        return IflyApplication.getApp().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static float getSpeed() {
        return prefs().getFloat(KEY_SPEED, 1.0f);
    }

    public static void setSpeed(float speed) {
        // apply writes to disk in the background, but getSpeed sees the new value at once.
        prefs().edit().putFloat(KEY_SPEED, speed).apply();
    }
}
