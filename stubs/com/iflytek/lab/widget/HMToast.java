// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.widget;

import android.content.Context;
import android.widget.Toast;

import com.iflytek.lab.handler.Dispatch;

/** The app's toast; shown on the UI thread whatever thread calls it. */
public class HMToast {

    public static void show(Context context, String text) {
        show(context, text, 0);
    }

    public static void show(Context context, int resId) {
        if (context != null) {
            show(context, context.getString(resId), 0);
        }
    }

    /** duration: 0 short, anything else long. */
    public static void show(final Context context, final String text, final int duration) {
        if (context == null || text == null) {
            return;
        }
        Dispatch.getInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), text,
                        duration == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
            }
        });
    }
}
