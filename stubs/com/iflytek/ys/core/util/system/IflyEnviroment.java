// Stand-in for the maker's environment helper: keeps the application context.
package com.iflytek.ys.core.util.system;

import android.content.Context;

public class IflyEnviroment {
    private static Context context;

    public static void initEnviroment(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
