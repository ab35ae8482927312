/*
 * Shows a bottom dialog of sleep-timer choices taken from a string array. Each row position maps
 * through TYPES to a ReadSessionManager action: 0 ends the session, and any other value starts a
 * timer of that type. formatTimerText is a separate static helper that renders a countdown.
 */
package com.alnedex.hmreader.app.biz.book.reading.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alnedex.hmreader.R;
import com.alnedex.hmreader.common.session.ReadSessionManager;

import java.util.Locale;

/**
 * 听书定时关闭：不开启、播完本章，或若干分钟后停止。
 */
public class TimerDialog extends Dialog {
    // count types: 0 off, -1 end of chapter, else minutes
    private static final int[] TYPES = {0, ReadSessionManager.COUNT_TYPE_CHAPTER, 15, 30, 60, 90};

    public TimerDialog(Context context) {
        super(context);
    }

    /** Remaining seconds as mm:ss (h:mm:ss from one hour). */
    public static String formatTimerText(int seconds) {
        // Negative input is clamped to 0, which gives 00:00. For 3725 seconds: hours is 1, minutes
        // is 3725 % 3600 / 60 = 2, secs is 5, so the result is 1:02:05. For 125 seconds the result
        // is 02:05.
        seconds = Math.max(0, seconds);
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        return hours > 0 ? String.format(Locale.CHINA, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.CHINA, "%02d:%02d", minutes, secs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set, so it comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_timer);
        if (getWindow() != null) {
            getWindow().setGravity(Gravity.BOTTOM);
        }
        ListView list = findViewById(R.id.timer_list);
        list.setAdapter(new ArrayAdapter<>(getContext(), R.layout.item_timer, R.id.timer_text,
                getContext().getResources().getStringArray(R.array.timer_options)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index TYPES directly, so the order of the timer_options array must
                // match TYPES row for row. Row 1 maps to COUNT_TYPE_CHAPTER, and row 2 maps to a
                // 15-minute timer.
                int type = TYPES[position];
                if (type == 0) {
                    ReadSessionManager.getInstance().endSession();
                } else {
                    ReadSessionManager.getInstance().startTimer(type);
                }
                dismiss();
            }
        });
        findViewById(R.id.timer_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
