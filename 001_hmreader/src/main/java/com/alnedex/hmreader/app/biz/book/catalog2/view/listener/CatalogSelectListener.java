package com.alnedex.hmreader.app.biz.book.catalog2.view.listener;

/**
 * Told which chapter (1-based) and offset was picked in a catalog.
 */
public interface CatalogSelectListener {
    void onChapterSelected(int chapterIndex, int chapterOffset);
}
