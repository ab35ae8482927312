/*
 * Synchronous look-up of one stored book through the shared repository, narrowed to store books.
 */
package com.alnedex.hmreader.app.biz.shelf.repository.db;

import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.IBook;

/**
 * Reads stored store-books right away, on the calling thread.
 */
public class ShelfBookQuery {

    private static final ShelfBookQuery INSTANCE = new ShelfBookQuery();

    public static ShelfBookQuery getInstance() {
        return INSTANCE;
    }

    /**
     * The stored copy of the store book, or null.
     */
    public Book queryBook(String bookId) {
        IBook book = ShelfBookRepository.getInstance().find(bookId);
        // A local or web book with the same id, a null id, a missing row or an unparsable row all
        // give null.
        return book instanceof Book ? (Book) book : null;
    }
}
