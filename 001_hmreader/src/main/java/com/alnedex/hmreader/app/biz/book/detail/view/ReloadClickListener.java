/*
 * Receives scroll position changes of a BookDetailScrollView, with the new and old left and top.
 */
package com.alnedex.hmreader.app.biz.book.detail.view;

import com.alnedex.hmreader.common.widget.BookDetailScrollView;

/**
 * Told when the detail page's scroll view scrolls (the page fades its title bar in).
 */
public interface ReloadClickListener {
    void onScrollChanged(BookDetailScrollView scrollView, int l, int t, int oldl, int oldt);
}
