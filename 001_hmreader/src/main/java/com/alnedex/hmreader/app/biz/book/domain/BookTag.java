/*
 * A plain holder of a tag's id and display name.
 */
package com.alnedex.hmreader.app.biz.book.domain;

import java.io.Serializable;

/**
 * A tag of a book (shown on its detail page, opens the tag's book list).
 */
public class BookTag implements Serializable {

    public String id;
    public String name;
}
