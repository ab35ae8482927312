/*
 * Shows a full-width popup at the bottom of the screen with one line of text and hides it 3
 * seconds after the most recent show call. dismiss() hides it at once and cancels the pending
 * hide.
 */
package com.alnedex.hmreader.app.biz.book.reading.player.tip;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alnedex.hmreader.R;

/**
 * 阅读器底部的章节提示条：显示几秒后自动收起。
 */
public class ReadingAdHelper {
    private static final long SHOW_MILLIS = 3000;
    private final PopupWindow popup;
    private final View content;

    public ReadingAdHelper(Activity activity) {
        content = LayoutInflater.from(activity).inflate(R.layout.layout_chapter_tip, null);
        // -1 and -2 are the MATCH_PARENT width and WRAP_CONTENT height.
        popup = new PopupWindow(content, -1, -2);
    }

    public void show(Activity activity, CharSequence text) {
        ((TextView) content.findViewById(R.id.chapter_tip_text)).setText(text);
        View anchor = activity.getWindow().getDecorView();
        // Showing needs an attached window token; while the popup is already showing, only the
        // text and the timer change.
        if (!popup.isShowing() && anchor.getWindowToken() != null) {
            popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        }
        // Removing the pending task first restarts the timer, so repeated calls keep the popup up
        // until 3 seconds after the last one.
        content.removeCallbacks(dismissTask);
        content.postDelayed(dismissTask, SHOW_MILLIS);
    }

    public void dismiss() {
        content.removeCallbacks(dismissTask);
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }

    private final Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };
}
