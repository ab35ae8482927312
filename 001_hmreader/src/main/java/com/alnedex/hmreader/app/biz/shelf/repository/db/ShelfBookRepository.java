/*
 * Keeps every book in one SQLite table, one row per book id, holding its kind, shelf flag,
 * last-read time and the whole book as Gson JSON. save reads the existing row first, so callers
 * can change the shelf flag or the read time while keeping the other, and then replaces the row.
 * Reads rebuild the book, picking its class from the kind column. All database methods are
 * synchronized on the single instance, so the read-then-write in save cannot interleave with other
 * calls.
 */
package com.alnedex.hmreader.app.biz.shelf.repository.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.iflytek.lab.IflyApplication;
import com.iflytek.lab.util.DateTimeUtil;
import com.iflytek.lab.util.Logging;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.BookProgress;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.IBookProgress;
import com.alnedex.hmreader.app.bean.LocalBook;
import com.alnedex.hmreader.app.bean.WebBook;
import com.alnedex.hmreader.app.biz.shelf.domain.ShelfInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The book store of the device: every book the user has read or put on the shelf, with its
 * progress and read type (kept in the book itself), whether it is on the shelf, and when it was
 * last read. Books are kept as JSON, one row each.
 */
public class ShelfBookRepository extends SQLiteOpenHelper {

    private static final String TAG = "ShelfBookRepository";
    private static final String TABLE = "shelf_book";

    /** kinds of book, the same numbers as ShelfInfo.showType */
    public static final int KIND_BOOK = 1;
    public static final int KIND_LOCAL = 3;
    public static final int KIND_WEB = 4;

    private static volatile ShelfBookRepository instance;

    /**
     * Gson cannot build an interface, so stored IBookProgress values are read back as
     * BookProgress.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(IBookProgress.class, new JsonDeserializer<IBookProgress>() {
                @Override
                public IBookProgress deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                    return context.deserialize(json, BookProgress.class);
                }
            })
            .setExclusionStrategies(new ExclusionStrategy() {
                // Views, files and other interface-typed parts are not book data.
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    // Exclusion goes by a field's declared type: IBookProgress is kept, and a List
                    // or Map field is kept although it is an interface. A Runnable field would be
                    // skipped, and so would any type under android., java.io. or io.reactivex. (a
                    // File, say), both when writing and when reading.
                    Class<?> type = f.getDeclaredClass();
                    if (type == IBookProgress.class) {
                        return false;
                    }
                    if (type.isInterface() && !Collection.class.isAssignableFrom(type) && !Map.class.isAssignableFrom(type)) {
                        return true;
                    }
                    String name = type.getName();
                    return name.startsWith("android.") || name.startsWith("java.io.") || name.startsWith("io.reactivex.");
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            })
            .create();

    private ShelfBookRepository() {
        // Database "shelf.db" at version 1; it is opened on the first get*Database call.
        super(IflyApplication.getApp(), "shelf.db", null, 1);
    }

    public static ShelfBookRepository getInstance() {
        // Double-checked locking; the volatile field makes the fully built instance visible to
        // other threads.
        if (instance == null) {
            synchronized (ShelfBookRepository.class) {
                if (instance == null) {
                    instance = new ShelfBookRepository();
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because book_id is the primary key, save can replace a row by inserting with
        // CONFLICT_REPLACE.
        db.execSQL("CREATE TABLE " + TABLE + " (book_id TEXT PRIMARY KEY, kind INTEGER NOT NULL,"
                + " on_shelf INTEGER NOT NULL DEFAULT 0, last_read_time INTEGER NOT NULL DEFAULT 0, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Anything that is not a LocalBook or WebBook, null included, counts as a store book.
     */
    public static int kindOf(IBook book) {
        if (book instanceof LocalBook) {
            return KIND_LOCAL;
        } else if (book instanceof WebBook) {
            return KIND_WEB;
        }
        return KIND_BOOK;
    }

    private IBook fromJson(int kind, String json) {
        try {
            // The kind column picks the class: 3 gives LocalBook, 4 gives WebBook, and any other
            // value gives Book.
            Class<? extends IBook> type = kind == KIND_LOCAL ? LocalBook.class : kind == KIND_WEB ? WebBook.class : Book.class;
            return gson.fromJson(json, type);
        } catch (Exception e) {
            // A parse failure is logged and becomes null, which callers treat as no book.
            Logging.e(TAG, "书籍数据读取失败", e);
            return null;
        }
    }

    /**
     * A copy of the book made through its stored form.
     */
    public IBook copy(IBook book) {
        // Fields skipped by the exclusion strategy are not in the JSON, so in the copy they keep
        // their default values.
        return fromJson(kindOf(book), gson.toJson(book));
    }

    /**
     * The stored book, on the shelf or not; null when the book was never stored.
     */
    public synchronized IBook find(String bookId) {
        if (bookId == null) {
            return null;
        }
        // Gives null for a missing row and also for a row whose JSON fails to parse.
        Cursor c = getReadableDatabase().query(TABLE, new String[]{"kind", "json"}, "book_id=?", new String[]{bookId},
                null, null, null);
        try {
            return c.moveToFirst() ? fromJson(c.getInt(0), c.getString(1)) : null;
        } finally {
            c.close();
        }
    }

    public synchronized boolean isOnShelf(String bookId) {
        if (bookId == null) {
            return false;
        }
        Cursor c = getReadableDatabase().query(TABLE, new String[]{"on_shelf"}, "book_id=?", new String[]{bookId},
                null, null, null);
        try {
            // A missing row counts as off the shelf.
            return c.moveToFirst() && c.getInt(0) == 1;
        } finally {
            c.close();
        }
    }

    /**
     * The books on the shelf, last read first; limit 0 or less for all.
     */
    public synchronized List<ShelfInfo> queryShelf(int limit) {
        List<ShelfInfo> list = new ArrayList<>();
        // A limit of 5 is passed as "5"; a limit of 0 or less passes no limit, so every shelf row
        // comes back.
        Cursor c = getReadableDatabase().query(TABLE, new String[]{"kind", "json", "last_read_time"}, "on_shelf=1", null,
                null, null, "last_read_time DESC", limit > 0 ? String.valueOf(limit) : null);
        try {
            while (c.moveToNext()) {
                IBook book = fromJson(c.getInt(0), c.getString(1));
                // Unparsable rows are left out of the shelf list and do not fail the whole query.
                if (book != null) {
                    ShelfInfo info = new ShelfInfo();
                    info.book = book;
                    // The kind number is used directly as the cell's showType.
                    info.showType = c.getInt(0);
                    info.lastReadTime = c.getLong(2);
                    list.add(info);
                }
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Stores the book.
     *
     * @param onShelf whether it is on the shelf; null keeps what is stored (not on it for a new book)
     * @param touch   whether it counts as read now, which puts it first on the shelf
     */
    public synchronized void save(IBook book, Boolean onShelf, boolean touch) {
        if (book == null || book.getBookId() == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        boolean shelf = false;
        long lastReadTime = 0;
        // Reading the existing row first lets a null onShelf keep the stored flag and a false
        // touch keep the stored time.
        Cursor c = db.query(TABLE, new String[]{"on_shelf", "last_read_time"}, "book_id=?", new String[]{book.getBookId()},
                null, null, null);
        try {
            if (c.moveToFirst()) {
                shelf = c.getInt(0) == 1;
                lastReadTime = c.getLong(1);
            }
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("book_id", book.getBookId());
        values.put("kind", kindOf(book));
        values.put("on_shelf", (onShelf != null ? onShelf : shelf) ? 1 : 0);
        // Example: a stored row on the shelf with time T, saved with (null, false), stays on the
        // shelf with T; saved with (false, true) it leaves the shelf and gets the current server
        // time. A new book always gets the current time, because its stored time starts at 0.
        values.put("last_read_time", touch || lastReadTime == 0 ? DateTimeUtil.getServerTime() : lastReadTime);
        values.put("json", gson.toJson(book));
        // Kind and JSON are always rewritten from the given book, so the whole stored copy becomes
        // the given object.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Removes the whole row, so the progress and read time go along with the shelf flag.
     */
    public synchronized void delete(String bookId) {
        if (bookId != null) {
            getWritableDatabase().delete(TABLE, "book_id=?", new String[]{bookId});
        }
    }

    /**
     * Each book is deleted with its own statement, not in one transaction.
     */
    private static void deleteAll(List<? extends IBook> books) {
        if (books != null) {
            for (IBook book : books) {
                getInstance().delete(book.getBookId());
            }
        }
    }

    /**
     * Typed entry points for each list kind; all of them go through deleteAll.
     */
    public static void deleteBooks(List<Book> books) {
        deleteAll(books);
    }

    public static void deleteLocalBooks(List<LocalBook> books) {
        deleteAll(books);
    }

    public static void deleteWebBooks(List<WebBook> books) {
        deleteAll(books);
    }
}
