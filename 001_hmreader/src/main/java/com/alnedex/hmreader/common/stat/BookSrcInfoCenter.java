/*
 * Keeps one BookSrcInfo per book id in a synchronized in-memory map. A later add for the same id
 * replaces the earlier source, and nothing is persisted.
 */
package com.alnedex.hmreader.common.stat;

import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.BookSrcInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Remembers where each opened book came from (by book id), for the statistics of later reads.
 */
public class BookSrcInfoCenter {

    private static final BookSrcInfoCenter INSTANCE = new BookSrcInfoCenter();
    private final Map<String, BookSrcInfo> infos = new LinkedHashMap<>();

    public static BookSrcInfoCenter getInstance() {
        return INSTANCE;
    }

    public synchronized void add(BookSrcInfo info) {
        // Entries without a book id are dropped, since they could never be looked up.
        if (info != null && info.bookId != null) {
            infos.put(info.bookId, info);
        }
    }

    public synchronized BookSrcInfo get(String bookId) {
        return infos.get(bookId);
    }

    /** Forgets the books removed from the shelf. */
    public synchronized void removeBooks(List<Book> books) {
        // Null lists and null books are skipped.
        if (books != null) {
            for (Book book : books) {
                if (book != null) {
                    infos.remove(book.getBookId());
                }
            }
        }
    }
}
