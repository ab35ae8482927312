/*
 * A ScrollView that forwards every scroll change, with its new and old positions, to a single
 * listener set by the caller. The listener's type is ReloadClickListener, and setting a new one
 * replaces the old.
 */
package com.alnedex.hmreader.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.alnedex.hmreader.app.biz.book.detail.view.ReloadClickListener;

/**
 * A ScrollView that reports its scrolling (the detail page fades its title bar in).
 */
public class BookDetailScrollView extends ScrollView {

    private ReloadClickListener scrollViewListener;

    public BookDetailScrollView(Context context) {
        super(context);
    }

    public BookDetailScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookDetailScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollViewListener(ReloadClickListener listener) {
        this.scrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // super runs first, so the view's own scroll handling is done before the listener hears of
        // it.
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener set, scrolling behaves as in a plain ScrollView.
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
