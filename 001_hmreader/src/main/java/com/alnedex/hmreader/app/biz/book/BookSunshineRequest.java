/*
 * Reports to the server that a book was removed from the shelf, without waiting for or using the
 * answer.
 */
package com.alnedex.hmreader.app.biz.book;

import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.remote.BookApi;
import com.iflytek.lab.util.rx.RxUtils;

/**
 * Tells the server about books the user removed from the shelf because they were taken off sale.
 */
public class BookSunshineRequest {

    private static final BookSunshineRequest INSTANCE = new BookSunshineRequest();

    public static BookSunshineRequest getInstance() {
        return INSTANCE;
    }

    public void onBookOffShelf(Book book) {
        // The result is ignored and errors are swallowed, so a failed report is neither retried
        // nor seen by the caller.
        BookApi.request("api/book/offshelf", true, Object.class, "bookId", book.getBookId())
                .subscribe(RxUtils.doNothong(), RxUtils.noThrow());
    }
}
