/*
 * Wraps the list of books a recommendation request returns.
 */
package com.alnedex.hmreader.app.biz.book.domain;

import java.io.Serializable;
import java.util.List;

/**
 * The server's answer to a recommendation request.
 */
public class BookRecommendReturn implements Serializable {

    public List<BookRecommend> books;

    public List<BookRecommend> getBooks() {
        return books;
    }
}
