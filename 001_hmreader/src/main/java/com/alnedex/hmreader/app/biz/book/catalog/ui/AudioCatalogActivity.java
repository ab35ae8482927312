/*
 * Opens the listening player instead of the reader from the shared catalog page. It inherits
 * layout, intent handling and the web-book view, returns true from isListenCatalog to drop the
 * bookmark page, and finishes itself after handing a chapter or web link to
 * BookReadListenActivity.
 */
package com.alnedex.hmreader.app.biz.book.catalog.ui;

import android.content.Context;
import android.os.Bundle;

import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadListenActivity;

/**
 * The catalog page of a book being listened to: picking a chapter plays it.
 */
public class AudioCatalogActivity extends TextCatalogAndBookmarkActivity {

    public static void start(Context context, IBook book, Bundle logBundle) {
        launch(context, AudioCatalogActivity_.class, book, BookReadListenActivity.FROM_BOOK_AUDIO_CATALOG, logBundle);
    }

    @Override
    protected boolean isListenCatalog() {
        return true;
    }

    @Override
    protected void openChapter(int chapterIndex, int chapterOffset) {
        BookReadListenActivity.listenBook(this, book, chapterIndex, chapterOffset, BookReadListenActivity.FROM_BOOK_AUDIO_CATALOG,
                getLogBundle());
        finish();
    }

    @Override
    protected void openWebChapter(String url) {
        book.getProgress().setUrl(url);
        Bundle bundle = getLogBundle();
        // The link is stored both in the book's progress and in the extras bundle, under KEY_URL.
        bundle.putString(BookReadListenActivity.KEY_URL, url);
        BookReadListenActivity.listenBook(this, book, BookReadListenActivity.FROM_BOOK_AUDIO_CATALOG, bundle);
        finish();
    }
}
