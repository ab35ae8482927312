// Stands in for the maker's EPUB reader library (com.iflytek.epub), written from the app's calls.
package com.iflytek.epub.reader.xhtml.model;

import android.graphics.Bitmap;

import com.iflytek.epub.model.StreamEPubBook;

public interface HMImageDecoder {

    /**
     * Decodes the picture at path in the book, no larger than maxWidth x maxHeight; null on failure.
     */
    Bitmap decode(StreamEPubBook book, String path, int maxWidth, int maxHeight);
}
