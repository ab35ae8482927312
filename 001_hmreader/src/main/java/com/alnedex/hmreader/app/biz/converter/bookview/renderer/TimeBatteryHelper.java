/*
 * Keeps a shared "HH:mm" time string and battery level and scale current for the reading page, and
 * tells a listener when they refresh. start() posts message 1, which refreshes the time and then
 * re-posts itself every 60 seconds. It also registers with BatteryMonitor, whose callbacks may
 * update the battery values. stop() removes pending ticks and unregisters. The values are static,
 * so every instance writes the same fields.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.renderer;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;

import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.biz.book.reading.battery.BatteryMonitor;
import com.alnedex.hmreader.app.biz.common.HMApp;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeBatteryHelper implements BatteryMonitor.BatteryChangeListener {

    /**
     * SimpleDateFormat is not synchronized; this one instance is shared by ticks, battery
     * callbacks and getCurrentTime.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINESE);

    private TimeTickHandler handler;
    private BatteryMonitor receiver;

    /**
     * 0 means no battery reading yet, which forces onBatteryChanged to read the intent.
     */
    public static int batteryLevel = 0;
    public static int batteryScale = 0;
    public static String currentTime;

    private TimeBatteryListener listener;

    public TimeBatteryHelper(TimeBatteryListener listener) {
        // The no-argument Handler constructor binds to the constructing thread's Looper, so that
        // thread must have one.
        this.handler = new TimeTickHandler(this);
        this.receiver = new BatteryMonitor(HMApp.getApp());
        this.listener = listener;
    }

    public void start() {
        // Refreshes immediately; handleMessage then schedules each later tick.
        handler.sendEmptyMessage(1);
        if (receiver != null) {
            receiver.register(this);
        }
    }

    public void stop() {
        handler.removeMessages(1);
        if (receiver != null) {
            receiver.unregister();
        }
    }

    private void refreshTime() {
        Calendar calendar = Calendar.getInstance();
        currentTime = timeFormat.format(calendar.getTime());
        if (listener != null) {
            listener.onTimeBatteryChanged();
        }
    }


    @Override
    public void onBatteryChanged(Intent batteryIntent) {
        Calendar calendar = Calendar.getInstance();
        String newTimeString = timeFormat.format(calendar.getTime());
        //时间改变或尚未取得电量时，更新电量并刷新时间
        if (newTimeString == null || !newTimeString.equals(currentTime) || batteryLevel == 0) {
            // 当前电量
            batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // 总电量
            batteryScale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            Logging.d("TimeBatteryHelper", "更新电池电量");
            refreshTime();
        }
    }

    public static int getBatteryLevel() {
        return batteryLevel;
    }

    public static int getBatteryScale() {
        return batteryScale;
    }

    /**
     * Formats the time lazily, so a value exists even before start() or the first tick.
     */
    public static String getCurrentTime() {
        if (StringUtils.isBlank(currentTime)) {
            Calendar calendar = Calendar.getInstance();
            currentTime = timeFormat.format(calendar.getTime());
            return currentTime;
        } else {
            return currentTime;
        }
    }

    /**
     * 更新系统时间的handler
     */
    private static class TimeTickHandler extends Handler {

        /**
         * The weak reference stops queued delayed messages from keeping the helper alive. Once it
         * is collected, no new tick is posted and the cycle ends.
         */
        private WeakReference<TimeBatteryHelper> helperRef;

        public TimeTickHandler(TimeBatteryHelper helper) {
            this.helperRef = new WeakReference<>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TimeBatteryHelper helper = helperRef.get();
            if (helper != null) {
                switch (msg.what) {
                    case 1:
                        Logging.d("TimeBatteryHelper", "更新系统时间");
                        helper.refreshTime();
                        sendEmptyMessageDelayed(1, 60 * 1000);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public interface TimeBatteryListener {
        void onTimeBatteryChanged();
    }
}
