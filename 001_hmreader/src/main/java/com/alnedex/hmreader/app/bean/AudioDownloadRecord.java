/*
 * Serializable download entry that keeps its owner's type and id, the file path and the whole
 * Book, so the item can be reopened later.
 */
package com.alnedex.hmreader.app.bean;

import java.io.Serializable;

/**
 * A download (an audio file, a book's file or chapters): what it belongs to (outer type "book" and
 * the book id), where it is and the book, to open it again.
 */
public class AudioDownloadRecord implements Serializable {

    public String outerType;
    public String outerId;
    public String path;
    public Book book;

    public String getOuterType() {
        return outerType;
    }

    public String getOuterId() {
        return outerId;
    }
}
