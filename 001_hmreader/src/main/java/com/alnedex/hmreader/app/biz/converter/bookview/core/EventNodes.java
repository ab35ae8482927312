/*
 * Static factories wrapping the two BookViewEventNode constructors: one for a page with nothing to
 * tap and one for a single tappable rectangle.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.core;

import android.graphics.RectF;

import com.iflytek.lab.widget.bookview.BookViewEventNode;

/**
 * Builds the tappable areas a page returns to the book view.
 */
public class EventNodes {

    /**
     * A page with nothing to tap.
     */
    public static BookViewEventNode empty() {
        return new BookViewEventNode();
    }

    public static BookViewEventNode click(RectF bounds, BookViewEventNode.OnClickListener listener) {
        // The bounds and listener are passed to the node as given.
        return new BookViewEventNode(bounds, listener);
    }
}
