/*
 * Stores the application context of the given context in a static field, replacing any earlier one
 * on each init.
 */
package com.alnedex.hmreader.common.permission;

import android.content.Context;

/**
 * Holds the application context for runtime permission checks.
 */
public class PermissionManager {

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
