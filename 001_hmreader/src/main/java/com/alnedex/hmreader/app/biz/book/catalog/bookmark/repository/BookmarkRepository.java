/*
 * Stores bookmarks in one local SQLite table. Each row keeps the book id, chapter index and
 * character offset as columns for filtering and sorting, plus the whole Bookmark as Gson JSON,
 * which is what query returns. The single instance is built lazily with double-checked locking on
 * a volatile field. Writes and reads are serialized on the instance lock. add and delete run their
 * SQL at once and wrap the outcome in an Observable, so the change happens even if nobody
 * subscribes, and an error reaches only subscribers.
 */
package com.alnedex.hmreader.app.biz.book.catalog.bookmark.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.iflytek.lab.IflyApplication;
import com.iflytek.lab.util.rx.RxVoid;
import com.alnedex.hmreader.app.bean.Bookmark;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

/**
 * The bookmarks of all books on the device. Changes are made when called; the observable then
 * reports the result.
 */
public class BookmarkRepository extends SQLiteOpenHelper {

    private static final String TABLE = "bookmark";
    private static volatile BookmarkRepository instance;
    private final Gson gson = new Gson();

    private BookmarkRepository() {
        super(IflyApplication.getApp(), "bookmark.db", null, 1);
    }

    public static BookmarkRepository getInstance() {
        if (instance == null) {
            synchronized (BookmarkRepository.class) {
                if (instance == null) {
                    instance = new BookmarkRepository();
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when bookmark.db is first created at version 1. Because the json column holds
        // the full object, new Bookmark fields need no new columns.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, book_id TEXT NOT NULL,"
                + " chapter_index INTEGER NOT NULL, char_offset INTEGER NOT NULL, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Observable<RxVoid> add(Bookmark bookmark) {
        try {
            synchronized (this) {
                ContentValues values = new ContentValues();
                values.put("book_id", bookmark.getBookId());
                values.put("chapter_index", bookmark.getChapterIndex());
                values.put("char_offset", bookmark.getOffset());
                // query rebuilds each Bookmark from this text alone, so the three columns above
                // serve only filtering and ordering.
                values.put("json", gson.toJson(bookmark));
                getWritableDatabase().insert(TABLE, null, values);
            }
            return Observable.just(RxVoid.INSTANCE);
        } catch (Exception e) {
            return Observable.error(e);
        }
    }

    /**
     * Deletes the book's bookmarks of the chapter whose offset is within [start, end): a page's
     * end is where the next page, and its bookmark, starts.
     */
    public Observable<RxVoid> delete(String bookId, int chapterIndex, int start, int end) {
        try {
            synchronized (this) {
                // The arguments are bound as strings, and SQLite converts them for the INTEGER
                // columns, so the range compares numbers, not text.
                getWritableDatabase().delete(TABLE, "book_id=? AND chapter_index=? AND char_offset>=? AND char_offset<?",
                        new String[]{bookId, String.valueOf(chapterIndex), String.valueOf(start), String.valueOf(end)});
            }
            return Observable.just(RxVoid.INSTANCE);
        } catch (Exception e) {
            return Observable.error(e);
        }
    }

    /**
     * The book's bookmarks, of one chapter or (chapterIndex below 1) of all, in reading order.
     */
    public synchronized List<Bookmark> query(String bookId, int chapterIndex) {
        List<Bookmark> list = new ArrayList<>();
        // Example: chapterIndex 0 returns every bookmark of the book, ordered chapter by chapter
        // and then by offset, while chapterIndex 3 returns only chapter 3.
        String where = chapterIndex < 1 ? "book_id=?" : "book_id=? AND chapter_index=?";
        String[] args = chapterIndex < 1 ? new String[]{bookId} : new String[]{bookId, String.valueOf(chapterIndex)};
        Cursor c = getReadableDatabase().query(TABLE, new String[]{"json"}, where, args, null, null, "chapter_index, char_offset");
        try {
            while (c.moveToNext()) {
                list.add(gson.fromJson(c.getString(0), Bookmark.class));
            }
        } finally {
            c.close();
        }
        return list;
    }
}
