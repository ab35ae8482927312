/*
 * Holds books in memory only, keyed by id, in one shared map guarded by the instance lock, so its
 * contents are lost when the process ends.
 */
package com.alnedex.hmreader.app.biz.shelf.cache;

import com.alnedex.hmreader.app.bean.Book;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The books added to the shelf in this run of the app, by id, for screens that show them before
 * the shelf is read again.
 */
public class ShelfBookCache {

    private static final ShelfBookCache INSTANCE = new ShelfBookCache();

    private final Map<String, Book> books = new LinkedHashMap<>();

    public static ShelfBookCache getInstance() {
        return INSTANCE;
    }

    /**
     * A null book or id is ignored; adding an id again replaces the book but keeps its first place
     * in the insertion order.
     */
    public synchronized void add(Book book) {
        if (book != null && book.getBookId() != null) {
            books.put(book.getBookId(), book);
        }
    }

    public synchronized Book get(String bookId) {
        return books.get(bookId);
    }
}
