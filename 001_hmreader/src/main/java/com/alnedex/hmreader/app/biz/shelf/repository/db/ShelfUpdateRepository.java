/*
 * Wraps a save that keeps the stored shelf flag and read time in a lazy Observable; nothing is
 * written until it is subscribed, on whatever scheduler the caller chooses.
 */
package com.alnedex.hmreader.app.biz.shelf.repository.db;

import com.iflytek.lab.util.rx.RxVoid;
import com.alnedex.hmreader.app.bean.Book;

import java.util.concurrent.Callable;

import io.reactivex.Observable;

/**
 * Saves the server's latest data of shelf books (and their update flags) without changing
 * their place on the shelf.
 */
public class ShelfUpdateRepository {

    private static final ShelfUpdateRepository INSTANCE = new ShelfUpdateRepository();

    public static ShelfUpdateRepository getInstance() {
        return INSTANCE;
    }

    public Observable<RxVoid> updateBook(final Book book) {
        return Observable.fromCallable(new Callable<RxVoid>() {
            @Override
            public RxVoid call() throws Exception {
                // null and false keep the book's place on the shelf; a book not yet stored is
                // saved off the shelf with the current time.
                ShelfBookRepository.getInstance().save(book, null, false);
                return RxVoid.INSTANCE;
            }
        });
    }
}
