// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;

public class ViewUtils {

    public static void setAlpha(View view, float alpha) {
        if (view != null) {
            view.setAlpha(alpha);
        }
    }

    public static void setBackground(View view, Drawable drawable) {
        if (view != null) {
            view.setBackground(drawable);
        }
    }

    public static boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** The view as drawn now; null when it has no size yet. */
    public static Bitmap getViewBitmap(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Lets the pager inside the drawer take horizontal swipes: while the pager is touched and not on
     * its first page, the drawer may not intercept (and so not close on a swipe).
     */
    public static void solveEventConflictBetweenDrawerLayoutAndViewPager(final DrawerLayout drawerLayout,
                                                                         final View drawerView, final ViewPager pager) {
        if (drawerLayout == null || pager == null) {
            return;
        }
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                boolean release = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
                drawerLayout.requestDisallowInterceptTouchEvent(!release && pager.getCurrentItem() > 0);
                return false;
            }
        });
    }
}
