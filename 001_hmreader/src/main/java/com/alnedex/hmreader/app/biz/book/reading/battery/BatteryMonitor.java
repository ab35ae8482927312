/*
 * Receives battery-change broadcasts and forwards each intent to one listener between register and
 * unregister.
 */
package com.alnedex.hmreader.app.biz.book.reading.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 监听系统电量广播。
 */
public class BatteryMonitor extends BroadcastReceiver {

    public interface BatteryChangeListener {
        void onBatteryChanged(Intent batteryIntent);
    }

    private final Context context;
    private BatteryChangeListener listener;

    public BatteryMonitor(Context context) {
        // Keeps the application context, so the receiver does not hold on to the caller's activity
        // or service.
        this.context = context.getApplicationContext();
    }

    /** The current level is delivered at once (the battery broadcast is sticky). */
    public void register(BatteryChangeListener listener) {
        this.listener = listener;
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public void unregister() {
        // A null listener marks the receiver as unregistered, so a second call does nothing.
        if (listener != null) {
            listener = null;
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                // not registered
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive after unregister, or that come without an intent, are ignored.
        if (listener != null && intent != null) {
            listener.onBatteryChanged(intent);
        }
    }
}
