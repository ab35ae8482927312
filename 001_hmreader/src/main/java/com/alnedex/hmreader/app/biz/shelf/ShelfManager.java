/*
 * Wraps the singleton ShelfBookRepository for the rest of the app. Writes call the store before
 * returning and give back an already finished observable, holding either the success value or
 * Observable.error with the exception, so subscribing does not repeat them. Queries are
 * fromCallable sources, so each subscription reads the store again and thrown exceptions reach
 * onError. The writes differ only in the flag arguments they pass to store().save, or in calling
 * delete.
 */
package com.alnedex.hmreader.app.biz.shelf;

import com.iflytek.lab.util.rx.RxVoid;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.shelf.domain.ShelfInfo;
import com.alnedex.hmreader.app.biz.shelf.repository.db.ShelfBookRepository;
import com.alnedex.hmreader.app.biz.shelf.ui.BookShelfFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;

import io.reactivex.Observable;

/**
 * The bookshelf: which books are on it, and the stored copy of every book read, with its
 * progress. Changes are made when called (the observable then reports the result); queries run
 * on the thread that subscribes.
 */
public class ShelfManager {

    private static final ShelfManager INSTANCE = new ShelfManager();

    public static ShelfManager getInstance() {
        return INSTANCE;
    }

    private static ShelfBookRepository store() {
        return ShelfBookRepository.getInstance();
    }

    public BookShelfFragment createShelfFragment() {
        BookShelfFragment fragment = BookShelfFragment.newInstance();
        // The sync module is attached before the fragment is returned, so it is in place before
        // the caller adds the fragment.
        AppModule.getSyncModule().attachShelf(fragment);
        return fragment;
    }

    /**
     * The books on the shelf, last read first, at most limit (0 for all).
     */
    public Observable<DTO<List<IBook>>> getBooks(final int limit) {
        return Observable.fromCallable(new Callable<DTO<List<IBook>>>() {
            @Override
            public DTO<List<IBook>> call() throws Exception {
                List<IBook> books = new ArrayList<>();
                // limit goes to the store unchanged; only each entry's book is kept, and the rest
                // of ShelfInfo is dropped.
                for (ShelfInfo info : store().queryShelf(limit)) {
                    books.add(info.book);
                }
                return DTO.success(books);
            }
        });
    }

    public Observable<Boolean> isOnShelf(final String bookId) {
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return store().isOnShelf(bookId);
            }
        });
    }

    /**
     * The stored copy of the book (with its saved progress), or null.
     */
    public IBook findOnShelf(IBook book) {
        // Unlike the queries, this reads the store synchronously on the calling thread; a null
        // book returns null without touching the store.
        return book == null ? null : store().find(book.getBookId());
    }

    /**
     * The stored copy; fails with NoSuchElementException when the book was never stored.
     */
    public Observable<IBook> queryBook(final String bookId) {
        return Observable.fromCallable(new Callable<IBook>() {
            @Override
            public IBook call() throws Exception {
                IBook book = store().find(bookId);
                // RxJava 2 rejects a null returned from the callable, so a missing book becomes a
                // NoSuchElementException carrying the id.
                if (book == null) {
                    throw new NoSuchElementException(bookId);
                }
                return book;
            }
        });
    }

    /**
     * The stored copy, or the book itself when none is stored.
     */
    public Observable<IBook> queryBook(final IBook book) {
        return Observable.fromCallable(new Callable<IBook>() {
            @Override
            public IBook call() throws Exception {
                // book must not be null; otherwise getBookId throws inside the callable and the
                // error arrives in onError.
                IBook stored = store().find(book.getBookId());
                return stored != null ? stored : book;
            }
        });
    }

    /**
     * Puts the book on the shelf, first.
     */
    public Observable<DTO<RxVoid>> addBook(IBook book) {
        try {
            store().save(book, true, true);
            // Only adding triggers a shelf sync; removeBook, markNotAdded and the update methods
            // do not call it.
            AppModule.getSyncModule().syncShelf();
            return Observable.just(DTO.success(RxVoid.INSTANCE));
        } catch (Exception e) {
            // A failing save or sync is returned as an error observable, not thrown, so callers
            // see every failure in onError.
            return Observable.error(e);
        }
    }

    /**
     * Takes the book off the shelf and forgets it.
     */
    public Observable<RxVoid> removeBook(String bookId) {
        try {
            store().delete(bookId);
            return Observable.just(RxVoid.INSTANCE);
        } catch (Exception e) {
            return Observable.error(e);
        }
    }

    /**
     * The user chose not to add the book: it stays stored, with its progress, off the shelf.
     */
    public Observable<RxVoid> markNotAdded(Book book) {
        try {
            // Same save call as addBook but with both flags false; unlike removeBook, the record
            // and its progress remain.
            store().save(book, false, false);
            return Observable.just(RxVoid.INSTANCE);
        } catch (Exception e) {
            return Observable.error(e);
        }
    }

    /**
     * Stores the book as read now; whether it is on the shelf does not change.
     */
    public Observable<RxVoid> updateBook(IBook book) {
        try {
            // Passes null as the shelf argument, where addBook passes true and markNotAdded passes
            // false.
            store().save(book, null, true);
            return Observable.just(RxVoid.INSTANCE);
        } catch (Exception e) {
            return Observable.error(e);
        }
    }

    /**
     * Stores the book's progress on its stored copy (the whole book when none is stored).
     */
    public Observable<RxVoid> updateBookProgress(IBook book) {
        try {
            IBook stored = store().find(book.getBookId());
            if (stored != null) {
                // Only progress is copied onto the stored copy, and the other fields of the passed
                // book are not saved. Example: stored progress 10 and book progress 35 save the
                // stored record with 35.
                stored.setProgress(book.getProgress());
                store().save(stored, null, true);
            } else {
                store().save(book, null, true);
            }
            return Observable.just(RxVoid.INSTANCE);
        } catch (Exception e) {
            return Observable.error(e);
        }
    }

    /**
     * Brings the stored copy up to the given book's data, keeping the stored progress; emits the
     * given book. Books never stored are left alone.
     */
    public <T extends IBook> Observable<T> syncBook(T book) {
        try {
            IBook stored = store().find(book.getBookId());
            if (stored != null) {
                // copy may return null; then nothing is saved, and the given book is still
                // emitted.
                IBook latest = store().copy(book);
                if (latest != null) {
                    // Progress is taken from the stored copy before saving, so a freshly fetched
                    // book with progress 0 does not reset a stored progress of 50. The last
                    // argument is false, as in markNotAdded.
                    latest.setProgress(stored.getProgress());
                    store().save(latest, null, false);
                }
            }
            return Observable.just(book);
        } catch (Exception e) {
            return Observable.error(e);
        }
    }
}
