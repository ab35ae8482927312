/*
 * Shows a guide view inside a container and hides both when the user taps or after five seconds,
 * whichever comes first.
 */
package com.alnedex.hmreader.app.biz.book.reading;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.alnedex.hmreader.R;

/**
 * 显示引导图：淡入出现，点一下或 5 秒后收起。
 */
public class ReadGuideHelper {
    private static final long AUTO_HIDE_MILLIS = 5000;

    public static void showGuide(Context context, final View guideView, final View container) {
        // Any null argument shows nothing.
        if (context == null || guideView == null || container == null) {
            return;
        }
        container.setVisibility(View.VISIBLE);
        guideView.setVisibility(View.VISIBLE);
        guideView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
        // One runnable serves both the tap and the timer, so both hide the views the same way.
        final Runnable hide = new Runnable() {
            @Override
            public void run() {
                // Clears the fade-in so that it cannot still be running on the hidden view.
                guideView.clearAnimation();
                guideView.setVisibility(View.GONE);
                container.setVisibility(View.GONE);
            }
        };
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the pending timer so that it does not run the hide again later.
                container.removeCallbacks(hide);
                hide.run();
            }
        });
        container.postDelayed(hide, AUTO_HIDE_MILLIS);
    }
}
