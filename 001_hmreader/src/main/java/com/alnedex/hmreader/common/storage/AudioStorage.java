/*
 * Builds the File paths for the layout above under a hmreader folder, creating directories along
 * the way so callers can write at once. Whether something is downloaded is judged only by files
 * existing at these paths. The catalog is stored and read back with Java serialization.
 */
package com.alnedex.hmreader.common.storage;

import android.content.Context;

import com.iflytek.lab.IflyApplication;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.ICatalogItem;
import com.alnedex.hmreader.app.bean.TextCatalog;
import com.alnedex.hmreader.common.util.ExceptionHandler;
import com.alnedex.hmreader.common.util.HashUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Where downloaded books, chapters, covers and voice files live on the device:
 * <pre>
 * hmreader/books/&lt;bookId&gt;/book.epub | book_trial.epub   EPUB file (full / trial)
 * hmreader/books/&lt;bookId&gt;/&lt;chapterId&gt;.txt (.tmp while loading) downloaded chapters
 * hmreader/books/&lt;bookId&gt;/catalog.dat                 saved catalog
 * hmreader/anchors/*.jet                                 offline voices
 * hmreader/covers/&lt;hash&gt;.jpg                           covers of local and web books
 * </pre>
 */
public class AudioStorage {

    public static final int DIR_BOOKS = 1;
    public static final int DIR_ANCHORS = 2;
    public static final int DIR_COVERS = 3;

    private static final AudioStorage INSTANCE = new AudioStorage();

    public static AudioStorage getInstance() {
        return INSTANCE;
    }

    private static File getRoot() {
        Context context = IflyApplication.getApp();
        // getExternalFilesDir returns null when external storage is unavailable, e.g. not mounted;
        // the internal files folder is used instead, so the root can differ between calls.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "hmreader");
    }

    private static File mkdirs(File dir) {
        if (!dir.exists()) {
            // Directories are created on every lookup, so even the existence checks below create
            // the book folder.
            dir.mkdirs();
        }
        return dir;
    }

    public File getDirectory(int type) {
        String name;
        switch (type) {
            case DIR_ANCHORS:
                name = "anchors";
                break;
            case DIR_COVERS:
                name = "covers";
                break;
            // Any unknown type maps to books, as DIR_BOOKS does.
            default:
                name = "books";
                break;
        }
        return mkdirs(new File(getRoot(), name));
    }

    public static File getBookDir(String bookId) {
        // String.valueOf turns a null bookId into a folder named null instead of throwing.
        return new File(getInstance().getDirectory(DIR_BOOKS), String.valueOf(bookId));
    }

    /** The EPUB file of a book: the full one when bought, else the trial part. */
    public static File getBookFile(boolean full, String bookId) {
        return new File(mkdirs(getBookDir(bookId)), full ? "book.epub" : "book_trial.epub");
    }

    /**
     * Only the full EPUB counts; a trial file alone is not a download.
     */
    public static boolean isEpubDownloaded(String bookId) {
        return getBookFile(true, bookId).exists();
    }

    /** Cover of a local or web book; the key is its path or id. */
    public static File getCoverFile(String key) {
        return new File(getInstance().getDirectory(DIR_COVERS), HashUtil.hash(key) + ".jpg");
    }

    public static File getChapterFile(String bookId, int chapterId) {
        return new File(mkdirs(getBookDir(bookId)), chapterId + ".txt");
    }

    public boolean isDownloaded(String bookId, int chapterId) {
        return getChapterFile(bookId, chapterId).exists();
    }

    public boolean isDownloading(String bookId, int chapterId) {
        // The temp name is the chapter file's path plus .tmp, e.g. 12.txt.tmp for chapter 12.
        return new File(getChapterFile(bookId, chapterId).getPath() + ".tmp").exists();
    }

    /** True when every chapter of the catalog is on the device (type 2: text), or an EPUB's whole file. */
    public boolean isDownloaded(Book book, TextCatalog catalog, int type) {
        // EPUB books ignore the catalog and the type and are judged by the full EPUB file alone.
        if (book != null && book.isEpubBook()) {
            return isEpubDownloaded(book.getBookId());
        }
        // An empty catalog counts as not downloaded, so a catalog that was never loaded can't
        // report complete.
        if (book == null || catalog == null || catalog.size() == 0) {
            return false;
        }
        for (int i = 0; i < catalog.size(); i++) {
            ICatalogItem item = catalog.get(i);
            // Null items are skipped, and the first missing chapter file ends the scan with false.
            if (item != null && !isDownloaded(book.getBookId(), item.getChapterId())) {
                return false;
            }
        }
        return true;
    }

    /** Saves the catalog beside the chapters; returns whether all its chapters are downloaded. */
    public boolean saveCatalog(Book book, TextCatalog catalog, int type) {
        if (book == null || catalog == null) {
            return false;
        }
        ObjectOutputStream out = null;
        try {
            // The whole TextCatalog object graph is serialized, so its classes must stay
            // Serializable and compatible for readCatalog to read files written earlier.
            out = new ObjectOutputStream(new FileOutputStream(new File(mkdirs(getBookDir(book.getBookId())), "catalog.dat")));
            out.writeObject(catalog);
        } catch (Exception e) {
            // A write failure is only reported; the download state is still computed and returned.
            ExceptionHandler.handle(e);
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
        return isDownloaded(book, catalog, type);
    }

    /** The catalog saved beside a book's downloaded chapters; null when none was saved. */
    public static TextCatalog readCatalog(String bookId) {
        File file = new File(getBookDir(bookId), "catalog.dat");
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // A corrupt file or a class mismatch is reported and yields null, as a missing file
            // does.
            return (TextCatalog) in.readObject();
        } catch (Exception e) {
            ExceptionHandler.handle(e);
            return null;
        }
    }
}
