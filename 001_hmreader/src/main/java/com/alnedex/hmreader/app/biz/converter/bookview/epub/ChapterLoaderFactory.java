/*
 * Builds a new ChapterLoader on each call, wired to the given listener, which is where the loader
 * reports what it loads; callers get a fresh loader every time.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.epub;

import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.book.reading.ui.shelf.ReadBookView;

/**
 * Makes the chapter loader for a text book shown in a reader view.
 */
public class ChapterLoaderFactory {

    public static ChapterLoader create(IBook book, ReadBookView view, ChapterLoadListener listener) {
        return new ChapterLoader(listener);
    }
}
