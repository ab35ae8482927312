/*
 * One entry of a recommendation answer: the book's id, name, author and cover url, plus whether it
 * is audio.
 */
package com.alnedex.hmreader.app.biz.book.domain;

import java.io.Serializable;

/**
 * A book recommended on a detail page.
 */
public class BookRecommend implements Serializable {

    public String id;
    public String name;
    public String author;
    public String coverUrl;
    /** An audio book (recorded), rather than a text one. */
    public boolean audio;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isAudio() {
        return audio;
    }
}
