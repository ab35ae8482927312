/*
 * Caches one StreamEPubBook per file path in a static map and sets the cached book's status on
 * every call, 2 for complete and 1 for partial. release empties the map so the next create parses
 * the file anew.
 */
package com.alnedex.hmreader.common.epub;

import com.iflytek.epub.model.StreamEPubBook;
import com.alnedex.hmreader.app.bean.Book;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens EPUB files, one StreamEPubBook per file (reused while the app runs, so the reader and the
 * listener share the parsed book).
 */
public class EPubBookFactory {

    private static final Map<String, StreamEPubBook> books = new HashMap<>();

    /** A local EPUB file: always the whole book. */
    public static synchronized StreamEPubBook create(String path) {
        StreamEPubBook book = books.get(path);
        if (book == null) {
            book = new StreamEPubBook(path);
            books.put(path, book);
        }
        // Because the status is set on each call and not only on creation, a path first opened as
        // partial becomes complete here.
        book.setBookStatus(2);
        return book;
    }

    /** A store book's EPUB: complete (status 2) or partly downloaded (status 1). */
    public static synchronized StreamEPubBook create(Book book, String path, boolean complete) {
        StreamEPubBook epub = books.get(path);
        if (epub == null) {
            epub = new StreamEPubBook(path);
            books.put(path, epub);
        }
        epub.setBookStatus(complete ? 2 : 1);
        return epub;
    }

    public static synchronized void release() {
        books.clear();
    }
}
