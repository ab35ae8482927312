/*
 * Models a book file on the device as an IBook. The constructor derives the display name and the
 * type from the file name, and it starts progress at chapter 1, offset 0. The path is the book id,
 * the progress key and the validity check, and the file system is asked on every isValid call.
 */
package com.alnedex.hmreader.app.bean;

import java.io.File;

/**
 * A TXT (type 2) or EPUB (type 4) file on the device. Its path serves as its id.
 */
public class LocalBook implements IBook {

    public static final int TYPE_TXT = 2;
    public static final int TYPE_EPUB = 4;

    public String path;
    public String name;
    public int type = TYPE_TXT;
    public BookProgress progress;

    public LocalBook() {
    }

    public LocalBook(String path) {
        this.path = path;
        String fileName = new File(path).getName();
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps a name that only has a leading dot whole, so ".notes" stays ".notes",
        // while "a.b.txt" gives "a.b".
        this.name = dot > 0 ? fileName.substring(0, dot) : fileName;
        // Any file not ending in ".epub", ignoring case, is treated as TXT, including files with
        // no extension.
        this.type = fileName.toLowerCase().endsWith(".epub") ? TYPE_EPUB : TYPE_TXT;
        // read from the start; the shelf reads the field
        this.progress = new BookProgress(path, 1, 0, Book.BOOK_READ_TYPE_READ, 0);
    }

    public String getPath() {
        return path;
    }

    @Override
    public String getBookId() {
        return path;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAuthor() {
        return "";
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public IBookProgress getProgress() {
        // Instances built with the no-argument constructor have no progress, so start-of-book
        // progress is created here on first read and kept.
        if (progress == null) {
            progress = new BookProgress(path, 1, 0, Book.BOOK_READ_TYPE_READ, 0);
        }
        return progress;
    }

    @Override
    public void setProgress(IBookProgress progress) {
        // The progress is rebuilt through BookProgress.from with this book's path, so it is keyed
        // by the path whatever book id the given progress had.
        this.progress = BookProgress.from(path, progress);
    }

    /**
     * Valid while the file still exists.
     */
    @Override
    public boolean isValid() {
        return path != null && new File(path).isFile();
    }

    @Override
    public boolean isFree() {
        return true;
    }

    @Override
    public boolean isChargeByBook() {
        return false;
    }

    @Override
    public boolean isOffTheShelf() {
        return false;
    }

    @Override
    public boolean canPlay() {
        return true;
    }

    @Override
    public boolean sharable() {
        return false;
    }

    @Override
    public long getDefaultBackAudioId() {
        return -1;
    }

    @Override
    public String toString() {
        return "LocalBook{path=" + path + ", type=" + type + "}";
    }
}
