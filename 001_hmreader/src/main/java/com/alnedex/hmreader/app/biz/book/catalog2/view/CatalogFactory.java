/*
 * Wraps a CatalogSelectListener in the catalog list's item-select callback and builds a
 * CatalogFragment for the book serialized in the intent.
 */
package com.alnedex.hmreader.app.biz.book.catalog2.view;

import android.content.Intent;

import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.book.catalog.ui.CatalogFragment;
import com.alnedex.hmreader.app.biz.book.catalog.ui.CatalogListHelper;
import com.alnedex.hmreader.app.biz.book.catalog2.view.listener.CatalogSelectListener;

/**
 * Builds the catalog drawer for the book the intent carries (extra "book").
 */
public class CatalogFactory {

    public static CatalogFragment newInstance(Intent intent, boolean showBookmarks, final CatalogSelectListener listener) {
        // A missing extra yields null, which is passed on to CatalogFragment.create as is.
        IBook book = (IBook) intent.getSerializableExtra("book");
        CatalogListHelper.ItemSelectListener select = new CatalogListHelper.ItemSelectListener() {
            @Override
            public void onItemSelected(int chapterIndex, int chapterOffset) {
                if (listener != null) {
                    listener.onChapterSelected(chapterIndex, chapterOffset);
                }
            }
        };
        // The same adapter fills both listener parameters, so either kind of selection reaches
        // onChapterSelected; with a null listener, selections are dropped.
        return CatalogFragment.create(book, showBookmarks, select, select);
    }
}
