/*
 * Builds its two children in code rather than from a layout: a 16sp title that takes the width
 * left over and a SwitchView at its natural size, centred vertically in one row. The checked state
 * and its listener live only in the switch, which the setters pass through to.
 */
package com.alnedex.hmreader.app.biz.message.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.lab.widget.SwitchView;

/**
 * One row of the message settings: a title (android:text in the layout) and a switch.
 */
public class NotificationSettingItem extends LinearLayout {

    private TextView titleView;
    private SwitchView switchView;

    public NotificationSettingItem(Context context) {
        this(context, null);
    }

    public NotificationSettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        switchView = new SwitchView(context);
        addView(switchView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Only android:text is read from the layout attributes; the typed array is recycled at
        // once, as Android requires, and a missing attribute leaves the title blank.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            titleView.setText(a.getText(0));
            a.recycle();
        }
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setChecked(boolean checked) {
        switchView.setOpened(checked);
    }

    public boolean isChecked() {
        return switchView.isOpened();
    }

    public void setOnCheckedChangeListener(SwitchView.OnStateChangedListener listener) {
        switchView.setOnStateChangedListener(listener);
    }
}
