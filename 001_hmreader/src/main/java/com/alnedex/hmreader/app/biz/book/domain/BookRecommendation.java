/*
 * A plain holder of three string fields; recommendIds is a single comma-separated string, not a
 * list.
 */
package com.alnedex.hmreader.app.biz.book.domain;

import java.io.Serializable;

/**
 * The recommendation page shown after a book's last chapter: an H5 page and the ids of the books
 * it recommends (comma separated).
 */
public class BookRecommendation implements Serializable {

    public String bookId;
    public String h5Url;
    public String recommendIds;
}
