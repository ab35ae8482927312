/*
 * Announces page turns through the platform accessibility service, so a screen reader speaks a
 * short phrase after each turn; nothing is sent while accessibility is off. It is registered on
 * the book view as its page-turn listener.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.listener;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.iflytek.lab.widget.bookview.BookView;

/**
 * Tells screen reader users that the page turned.
 */
public class ReaderPageListener implements BookView.IOnPageTurnListener {

    private final Context context;

    public ReaderPageListener(Context context) {
        // Keeps the application context, so holding this listener does not keep an activity alive.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onPageTurned(int direction, boolean byUser) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Returns before obtaining an event, so no announcement is built when no service is
        // running.
        if (manager == null || !manager.isEnabled()) {
            return;
        }
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        // Only direction 1 gets the next-page phrase; every other value, including 0, is announced
        // as the previous page.
        event.getText().add(direction == 1 ? "下一页" : "上一页");
        manager.sendAccessibilityEvent(event);
    }
}
