/*
 * Describes one grid cell, where showType decides which other field matters: store, local and web
 * cells carry book and lastReadTime from the stored shelf, activity cells carry oppContent, and
 * the add cell carries neither.
 */
package com.alnedex.hmreader.app.biz.shelf.domain;

import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.oppact.domain.OppContent;

import java.io.File;

/**
 * One cell of the bookshelf grid.
 */
public class ShelfInfo {

    /** an operations activity */
    public static final int SHOW_TYPE_ACTIVITY = 0;
    /** a book of the store */
    public static final int SHOW_TYPE_BOOK = 1;
    /** the empty cell that adds books */
    public static final int SHOW_TYPE_EMPTY = 2;
    /** a local TXT or EPUB file */
    public static final int SHOW_TYPE_LOCAL = 3;
    /** a web book */
    public static final int SHOW_TYPE_WEB = 4;

    public IBook book;
    public OppContent oppContent;
    /**
     * For book cells this is copied straight from the stored kind column.
     */
    public int showType;
    public long lastReadTime;
    /** cover of a local EPUB, found when the cell is first shown */
    public File mLocakBookImageFile;
}
