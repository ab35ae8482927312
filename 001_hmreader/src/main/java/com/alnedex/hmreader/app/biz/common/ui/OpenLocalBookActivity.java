package com.alnedex.hmreader.app.biz.common.ui;

import android.net.Uri;
import android.os.Bundle;

import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.bean.LocalBook;

/**
 * Opens a TXT or EPUB file handed to the app from outside (a file:// or path intent): the home
 * screen is brought up and reads it.
 */
public class OpenLocalBookActivity extends HMBaseActivity {

    public interface OpenBookCallback {
        void onBookSelected(HMBaseActivity activity, LocalBook book);
    }

    /** Hands the file as a local book to the callback, or tells the user it cannot be read. */
    public static void tryReadBook(HMBaseActivity activity, String path, OpenBookCallback callback) {
        LocalBook book = new LocalBook(path);
        // A book that fails LocalBook.isValid only shows the missing-book message; the callback is
        // not called.
        if (!book.isValid()) {
            activity.showToast(R.string.c2_local_book_missing);
            return;
        }
        if (callback != null) {
            callback.onBookSelected(activity, book);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        String path = uri == null ? null : ("file".equals(uri.getScheme()) || uri.getScheme() == null ? uri.getPath() : null);
        if (path != null) {
            MainActivity.readBookFromOutter(this, path);
        } else {
            showToast(R.string.c2_local_book_missing);
        }
        // The screen has no layout and finishes in onCreate whatever the outcome.
        finish();
    }
}
