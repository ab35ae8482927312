/*
 * Null-safe static forwards from add and remove to the model's onViewAttached and onViewDetached,
 * passing the given anchor view.
 */
package com.alnedex.hmreader.app.biz.book.reading.ui.component;

import android.view.View;

import com.alnedex.hmreader.app.biz.converter.bookview.epub.BookReadModel;

/**
 * 在当前页加/删书签（菜单或广播触发）。
 */
public class BookmarkHelper {

    public static void add(BookReadModel model, View anchor) {
        if (model != null) {
            model.onViewAttached(anchor);
        }
    }

    public static void remove(BookReadModel model, View anchor) {
        if (model != null) {
            model.onViewDetached(anchor);
        }
    }
}
