/*
 * Keeps the current book in memory and as a serialised copy in a private file. saveBook updates
 * the memory copy at once, then writes the file and the shelf progress on a background executor.
 * loadCurrentBook reads memory first and falls back to the file only when memory is empty, as
 * after a restart. write and read both lock the instance, so a read never overlaps a write in this
 * process.
 */
package com.alnedex.hmreader.app.biz.config;

import com.iflytek.lab.IflyApplication;
import com.iflytek.lab.util.CommonExecutor;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.shelf.ShelfManager;
import com.alnedex.hmreader.common.util.ExceptionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.Callable;

import io.reactivex.Observable;

/**
 * Keeps the book last read or listened to (with its progress), for the quick read/listen entry
 * and for reopening it after a crash; the progress also goes to the book's stored copy, which the
 * shelf shows and the reader resumes from.
 */
public class BookConfigStore {

    private static final String FILE_NAME = "current_book.dat";
    private static final BookConfigStore INSTANCE = new BookConfigStore();

    /**
     * The last book saved or read; once set, it answers every read without touching the file.
     */
    private IBook currentBook;

    public static BookConfigStore getInstance() {
        return INSTANCE;
    }

    private File getFile() {
        return new File(IflyApplication.getApp().getFilesDir(), FILE_NAME);
    }

    /**
     * Remembers the book as the current one and writes it out in the background; the stored copy
     * (the shelf's) takes its progress, which the readers save only here.
     */
    public void saveBook(final IBook book) {
        if (book == null) {
            return;
        }
        synchronized (this) {
            // Set before the background write, so a load straight after saveBook already sees this
            // book.
            currentBook = book;
        }
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The file is written before the shelf copy is updated. A failed write is only
                // reported, and the shelf update still runs.
                write(book);
                ShelfManager.getInstance().updateBookProgress(book);
            }
        });
    }

    private synchronized void write(IBook book) {
        ObjectOutputStream out = null;
        try {
            // Each save replaces the file. A serialisation failure goes to ExceptionHandler and is
            // not rethrown.
            out = new ObjectOutputStream(new FileOutputStream(getFile()));
            out.writeObject(book);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
    }

    private synchronized IBook read() throws Exception {
        // Nothing shown here sets currentBook back to null, so once it is set the file is not read
        // again in this process.
        if (currentBook != null) {
            return currentBook;
        }
        File file = getFile();
        if (!file.exists()) {
            return null;
        }
        // An unreadable file throws here or in readObject, and the error reaches the subscriber as
        // onError.
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            currentBook = (IBook) in.readObject();
            return currentBook;
        } finally {
            in.close();
        }
    }

    /**
     * Emits the current book on the subscribing thread (it is small and usually in memory, and the
     * home screen touches views from the subscriber); fails when there is none.
     */
    public Observable<IBook> loadCurrentBook() {
        // fromCallable runs read() again for each subscription. Nothing here sets a scheduler, so
        // the file access happens on the subscriber's thread.
        return Observable.fromCallable(new Callable<IBook>() {
            @Override
            public IBook call() throws Exception {
                IBook book = read();
                if (book == null) {
                    // Having no book is reported as an error, not as an empty completion.
                    throw new IllegalStateException("没有阅读记录");
                }
                return book;
            }
        });
    }
}
