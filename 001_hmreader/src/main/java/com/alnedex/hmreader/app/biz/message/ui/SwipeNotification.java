/*
 * Shows a message as a draggable banner. The auto-dismiss timer starts when the view joins a
 * window and is cancelled on detach, on touch down or on a click, and is restarted when a drag
 * ends without dismissing. Touch handling decides per gesture between a click and a drag, and
 * swipeOut animates the banner off screen once, then calls the listener so its owner can remove
 * it.
 */
package com.alnedex.hmreader.app.biz.message.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alnedex.hmreader.lib_biz.message.R;

/**
 * In-app banner for a message. Swiping it up or sideways (or waiting 5 s) takes it away and tells
 * the SwipeOutListener, which removes it from the window; a tap runs the click listener.
 */
public class SwipeNotification extends FrameLayout {

    public interface SwipeOutListener {
        void onSwipeOut(SwipeNotification notification);
    }

    private static final long AUTO_DISMISS_MILLIS = 5000;

    private final TextView titleView;
    private final TextView contentView;
    private final int touchSlop;
    private SwipeOutListener swipeOutListener;
    private float downX, downY;
    private boolean dragging;
    private boolean swipedOut;

    /**
     * Runs after five seconds without touch and slides the banner up by its own height.
     */
    private final Runnable autoDismiss = new Runnable() {
        @Override
        public void run() {
            swipeOut(0, -getHeight());
        }
    };

    public SwipeNotification(Activity activity) {
        super(activity);
        LayoutInflater.from(activity).inflate(R.layout.lib_biz_message_swipe_notification, this, true);
        titleView = (TextView) findViewById(R.id.lib_biz_message_notification_title);
        contentView = (TextView) findViewById(R.id.lib_biz_message_notification_content);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    public void setSwipeOutListener(SwipeOutListener listener) {
        this.swipeOutListener = listener;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setContent(String content) {
        contentView.setText(content);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postDelayed(autoDismiss, AUTO_DISMISS_MILLIS);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(autoDismiss);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Always intercepting sends every touch to onTouchEvent here, so the inflated children
        // never receive taps.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = false;
                // A finger on the banner stops the countdown until the gesture ends.
                removeCallbacks(autoDismiss);
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // A drag starts only past the touch slop sideways or upwards; a downward move
                // never starts one, and the release then counts as a tap.
                if (!dragging && (Math.abs(dx) > touchSlop || dy < -touchSlop)) {
                    dragging = true;
                }
                // Each move picks the axis with the larger offset, so a diagonal drag follows only
                // one; a downward offset clamps the vertical translation to zero.
                if (dragging) {
                    // Only upward or sideways moves follow the finger.
                    if (Math.abs(dx) > Math.abs(dy)) {
                        setTranslationX(dx);
                    } else {
                        setTranslationY(Math.min(0, dy));
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // On release a banner dragged past a third of its width flies off that side, one
                // dragged up past a third of its height flies up, and any other drag springs back;
                // with width 900, dx 350 exceeds 300, so it leaves to the right at translation
                // 900.
                if (!dragging) {
                    performClick();
                } else if (Math.abs(getTranslationX()) > getWidth() / 3f) {
                    swipeOut(getTranslationX() > 0 ? getWidth() : -getWidth(), 0);
                } else if (-getTranslationY() > getHeight() / 3f) {
                    swipeOut(0, -getHeight());
                } else {
                    // Clearing the listener keeps an earlier swipe-out callback from firing at the
                    // end of this spring-back.
                    animate().translationX(0).translationY(0).setDuration(150).setListener(null).start();
                    postDelayed(autoDismiss, AUTO_DISMISS_MILLIS);
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture snaps back without animation and restarts the countdown.
                setTranslationX(0);
                setTranslationY(0);
                postDelayed(autoDismiss, AUTO_DISMISS_MILLIS);
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        removeCallbacks(autoDismiss);
        return super.performClick();
    }

    private void swipeOut(float toX, float toY) {
        // The guard keeps the timer and a swipe from both animating and calling the listener; the
        // flag is never cleared, so a banner leaves only once.
        if (swipedOut) {
            return;
        }
        swipedOut = true;
        animate().translationX(toX).translationY(toY).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (swipeOutListener != null) {
                    swipeOutListener.onSwipeOut(SwipeNotification.this);
                }
            }
        }).start();
    }
}
