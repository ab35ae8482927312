// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.util;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

public class TalkBackUtil {

    /** Whether a touch-exploring screen reader (TalkBack) is on. */
    public static boolean isTalkBackOn(Context context) {
        if (context == null) {
            return false;
        }
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am != null && am.isEnabled() && am.isTouchExplorationEnabled();
    }
}
