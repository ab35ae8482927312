/*
 * Single shared entry point that forwards every bookmark call to BookmarkRepository. Adding and
 * removing return the repository's observables, while queryBookmarks reads the database on the
 * calling thread.
 */
package com.alnedex.hmreader.app.biz.book.catalog.bookmark.data;

import com.iflytek.lab.util.rx.RxVoid;
import com.alnedex.hmreader.app.bean.Bookmark;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.book.catalog.bookmark.repository.BookmarkRepository;

import java.util.List;

import io.reactivex.Observable;

/**
 * Bookmarks for the reading pages: add, remove a page's worth, read a chapter's.
 */
public class BookmarkManager {

    private static final BookmarkManager INSTANCE = new BookmarkManager();

    public static BookmarkManager getInstance() {
        return INSTANCE;
    }

    /**
     * Bookmarks of every kind of book live in one store, so the book does not pick a manager.
     */
    public static BookmarkManager getInstance(IBook book) {
        // book is ignored and may be null.
        return INSTANCE;
    }

    public Observable<RxVoid> addBookmark(Bookmark bookmark) {
        return BookmarkRepository.getInstance().add(bookmark);
    }

    /**
     * Example: start 100 and end 250 remove offsets 100 to 249 of that chapter, so a bookmark at
     * 250, which belongs to the next page, stays.
     */
    public Observable<RxVoid> removeBookmark(String bookId, int chapterIndex, int start, int end) {
        return BookmarkRepository.getInstance().delete(bookId, chapterIndex, start, end);
    }

    /**
     * The bookmarks of the chapter (1-based), or of the whole book for an index below 1.
     */
    public List<Bookmark> queryBookmarks(String bookId, int chapterIndex) {
        return BookmarkRepository.getInstance().query(bookId, chapterIndex);
    }
}
