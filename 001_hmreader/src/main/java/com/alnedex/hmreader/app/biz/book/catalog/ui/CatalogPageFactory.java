/*
 * Builds the catalog drawer fragment from the launching intent by delegating to CatalogFactory
 * with a fixed true flag, passing the listener through unchanged.
 */
package com.alnedex.hmreader.app.biz.book.catalog.ui;

import android.content.Intent;

import com.alnedex.hmreader.app.biz.book.catalog2.view.CatalogFactory;
import com.alnedex.hmreader.app.biz.book.catalog2.view.listener.CatalogSelectListener;

/**
 * The catalog drawer of store books: chapters and bookmarks.
 */
public class CatalogPageFactory {

    public static CatalogFragment newInstance(Intent intent, CatalogSelectListener listener) {
        return CatalogFactory.newInstance(intent, true, listener);
    }
}
