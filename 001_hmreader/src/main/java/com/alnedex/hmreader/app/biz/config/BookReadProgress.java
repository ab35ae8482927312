/*
 * Stores one float per book id in the shared app preferences, under the fixed prefix followed by
 * the id.
 */
package com.alnedex.hmreader.app.biz.config;

import com.alnedex.hmreader.app.bean.IBook;

/**
 * Read percentage (0..1) of each book, used to place the reader when no chapter offset is known.
 */
public class BookReadProgress {

    private static final String KEY_PREFIX = "book.read.percent.";

    /** -1 when nothing is recorded for the book. */
    public static float getReadPercent(IBook book) {
        if (book == null) {
            return -1f;
        }
        // -1 lies outside 0..1, so callers can tell "never recorded" from a real start at 0.
        return AppConfig.prefs().getFloat(KEY_PREFIX + book.getBookId(), -1f);
    }

    public static void setReadPercent(IBook book, float percent) {
        if (book != null) {
            // The value is stored as given; nothing here holds it within 0..1.
            AppConfig.prefs().edit().putFloat(KEY_PREFIX + book.getBookId(), percent).apply();
        }
    }
}
