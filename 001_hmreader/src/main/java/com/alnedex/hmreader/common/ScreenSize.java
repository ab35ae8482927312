/*
 * Nothing is cached, so each call returns the display metrics the application resources hold at
 * that moment.
 */
package com.alnedex.hmreader.common;

import android.util.DisplayMetrics;

import com.iflytek.lab.IflyApplication;

/**
 * Screen size in pixels.
 */
public class ScreenSize {

    private static DisplayMetrics metrics() {
        return IflyApplication.getApp().getResources().getDisplayMetrics();
    }

    public static int getWidth() {
        return metrics().widthPixels;
    }

    public static int getHeight() {
        return metrics().heightPixels;
    }
}
