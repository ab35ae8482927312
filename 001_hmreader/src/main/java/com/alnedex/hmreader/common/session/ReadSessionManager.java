/*
 * A singleton whose one tick runnable reposts itself every second on the UI thread while a minute
 * timer runs. startTimer and endSession both remove pending ticks first, so at most one countdown
 * is active. The chapter mode never ticks and waits for endSession.
 */
package com.alnedex.hmreader.common.session;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.iflytek.lab.IflyApplication;
import com.iflytek.lab.handler.Dispatch;

/**
 * The reading session and its sleep timer. The timer counts minutes down (count type = minutes)
 * or waits for the end of the chapter (count type -1); each second the remaining time is
 * broadcast as ACTION_TIME_PLAYER ("playTime", seconds), and ACTION_TIMER_END when it is over.
 */
public class ReadSessionManager {

    public static final String ACTION_TIME_PLAYER = "com.iflytek.ggread.action.TIME_PLAYER";
    public static final String ACTION_TIMER_END = "com.iflytek.ggread.action.TIMER_END  ";
    public static final int COUNT_TYPE_CHAPTER = -1;

    private static final ReadSessionManager INSTANCE = new ReadSessionManager();

    private long sessionStartTime;
    /**
     * True when no timer is set; endSession uses it so that the end is broadcast only once.
     */
    private boolean timerIdle = true;
    private int countType;
    private int remainSeconds;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Example: startTimer(2) sets 120 seconds. Each tick lowers the count by one and
            // broadcasts, and the tick that reaches 0 calls endSession instead, about 120 seconds
            // after the start.
            remainSeconds--;
            if (remainSeconds <= 0) {
                endSession();
            } else {
                broadcast(ACTION_TIME_PLAYER);
                Dispatch.getInstance().postDelayedByUIThread(this, 1000);
            }
        }
    };

    public static ReadSessionManager getInstance() {
        return INSTANCE;
    }

    /** Begins a reading session (its start time is kept for the reading duration). */
    public void start() {
        sessionStartTime = System.currentTimeMillis();
    }

    /** Sets the sleep timer: minutes, or COUNT_TYPE_CHAPTER for the end of the chapter. */
    public void startTimer(int type) {
        Dispatch.getInstance().removeRunnableByUIThread(tick);
        countType = type;
        timerIdle = false;
        // Any value above 0 counts as minutes. Zero and every negative value, not only
        // COUNT_TYPE_CHAPTER, take the no-countdown branch and broadcast playTime 0.
        if (type > 0) {
            remainSeconds = type * 60;
            broadcast(ACTION_TIME_PLAYER);
            Dispatch.getInstance().postDelayedByUIThread(tick, 1000);
        } else {
            remainSeconds = 0;
            broadcast(ACTION_TIME_PLAYER);
        }
    }

    /** Ends the timer (its time is up, the chapter ended, or the user cancelled it). */
    public void endSession() {
        Dispatch.getInstance().removeRunnableByUIThread(tick);
        boolean wasRunning = !timerIdle;
        timerIdle = true;
        // The state is reset before the broadcast, so ACTION_TIMER_END always carries playTime 0.
        countType = 0;
        remainSeconds = 0;
        // Called with no timer set, this only clears the state and sends nothing.
        if (wasRunning) {
            broadcast(ACTION_TIMER_END);
        }
    }

    public boolean isTimerIdle() {
        return timerIdle;
    }

    public int getCountType() {
        return countType;
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        intent.putExtra("playTime", remainSeconds);
        LocalBroadcastManager.getInstance(IflyApplication.getApp()).sendBroadcast(intent);
    }
}
