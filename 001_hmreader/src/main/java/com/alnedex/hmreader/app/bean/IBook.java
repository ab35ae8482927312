/*
 * Common contract for store, local and web books, so readers, players and statistics treat them
 * the same way.
 */
package com.alnedex.hmreader.app.bean;

import java.io.Serializable;

/**
 * A book the app can read or listen to: a store book ({@link Book}, type 1 text, 3 EPUB), a local
 * file ({@link LocalBook}, type 2 TXT, 4 EPUB) or a web book ({@link WebBook}, type 5).
 */
public interface IBook extends Serializable {

    String getBookId();

    String getName();

    String getAuthor();

    /**
     * One code per kind of book (1 to 5, as listed above), so code that handles books can branch
     * on it.
     */
    int getType();

    IBookProgress getProgress();

    void setProgress(IBookProgress progress);

    boolean isValid();

    boolean isFree();

    boolean isChargeByBook();

    boolean isOffTheShelf();

    boolean canPlay();

    boolean sharable();

    /**
     * The background-music id the book plays with by default, -1 for none.
     */
    long getDefaultBackAudioId();
}
