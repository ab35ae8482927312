// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.util;

import android.view.Window;
import android.view.WindowManager;

/** The window's own screen brightness, 0..1 (negative: follow the system). */
public class BrightnessUtils {

    public static float getBrightness(Window window) {
        return window == null ? -1f : window.getAttributes().screenBrightness;
    }

    public static void setBrightness(Window window, float brightness) {
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = brightness < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                : Math.max(0.01f, Math.min(1f, brightness));
        window.setAttributes(lp);
    }
}
