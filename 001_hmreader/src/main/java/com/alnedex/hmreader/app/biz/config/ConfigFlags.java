/*
 * Each flag is a static method evaluated on every call, so the server-backed ones follow whatever
 * config ConfigManager holds at that moment.
 */
package com.alnedex.hmreader.app.biz.config;

import android.os.Build;

/**
 * Feature switches of the client, fixed at build time or (where said) taken from the server's config.
 */
public class ConfigFlags {

    // Transparent status bar with the content drawn below it (KitKat and later)
    public static boolean isImmersiveStatusBar() {
        // KITKAT is API level 19; older devices get the normal status bar.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    // The shelf header is moved down by the status bar height in immersive mode
    public static boolean isFixShelfHeaderEnabled() {
        return isImmersiveStatusBar();
    }

    // Book detail with the alternative ("diff") layout, as the server's config says
    public static boolean isDiffDetailEnabled() {
        // Before any config has loaded, this comes from the cached config or from the defaults
        // that getConfigInfo builds.
        return ConfigManager.getConfigInfo().diffDetail;
    }

    public static boolean isShareEnabled() {
        return true;
    }
}
