/*
 * Answers whether a web book is on the shelf by passing its id to ShelfManager; the book must not
 * be null, because its id is read here.
 */
package com.alnedex.hmreader.app.biz.shelf.repository.local;

import com.alnedex.hmreader.app.bean.WebBook;
import com.alnedex.hmreader.app.biz.shelf.ShelfManager;

import io.reactivex.Observable;

/**
 * Shelf look-ups for web books.
 */
public class ShelfRepository {

    private static final ShelfRepository INSTANCE = new ShelfRepository();

    public static ShelfRepository getInstance() {
        return INSTANCE;
    }

    public Observable<Boolean> isInShelf(WebBook book) {
        return ShelfManager.getInstance().isOnShelf(book.getBookId());
    }
}
