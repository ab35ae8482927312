// Stands in for the maker's EPUB reader library (com.iflytek.epub), written from the app's calls.
package com.iflytek.epub.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.iflytek.epub.model.StreamEPubBook;

public class EPubUtils {

    /**
     * The picture at url (a full path in the book) in its own size, or null.
     */
    public static Bitmap decodeImage(StreamEPubBook book, String url) {
        byte[] bytes = book == null ? null : book.readEntry(url);
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
