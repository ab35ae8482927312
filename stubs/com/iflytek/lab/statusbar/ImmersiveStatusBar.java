// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.statusbar;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/** Status bar looks: colour, light / dark icons, drawing under the bar, hiding the bars. */
public class ImmersiveStatusBar {

    /**
     * @param statusBarView   a view standing in for the status bar's area (may be null): it gets the colour
     * @param translucent     the content is laid out under the status bar
     * @param darkFont        dark status bar icons (for a light background)
     * @param colorStatusView give statusBarView the colour
     * @param hideNavigation  when the status bar is hidden, hide the navigation bar too
     * @param hideStatusBar   hide the status bar
     */
    public static void setStatusBarStyle(Window window, View statusBarView, int color, boolean translucent,
                                         boolean darkFont, boolean colorStatusView, boolean hideNavigation,
                                         boolean hideStatusBar) {
        if (window == null) {
            return;
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(translucent && statusBarView != null ? Color.TRANSPARENT : color);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (translucent) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        if (darkFont && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (hideStatusBar) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            if (hideNavigation) {
                flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            }
        }
        window.getDecorView().setSystemUiVisibility(flags);
        if (statusBarView != null && colorStatusView) {
            statusBarView.setBackgroundColor(color);
        }
    }

    /**
     * For pages whose title bar fades in on scroll: the content goes under a transparent status
     * bar, statusView (whose alpha the page changes) gets the colour, and statusLollipopView
     * keeps the bar's place.
     */
    public static void setScrollStatusBarStyle(Window window, View statusView, View statusLollipopView, int color,
                                               boolean translucent, boolean darkFont, boolean hideNavigation,
                                               boolean hideStatusBar) {
        setStatusBarStyle(window, null, Color.TRANSPARENT, translucent, darkFont, false, hideNavigation, hideStatusBar);
        if (statusView != null) {
            statusView.setBackgroundColor(color);
        }
        if (statusLollipopView != null) {
            statusLollipopView.setVisibility(View.VISIBLE);
        }
    }
}
