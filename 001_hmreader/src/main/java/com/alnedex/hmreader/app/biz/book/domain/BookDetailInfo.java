/*
 * Bundles what the detail request returns for a book; the tag list is read directly, since it has
 * no getter.
 */
package com.alnedex.hmreader.app.biz.book.domain;

import com.alnedex.hmreader.app.bean.Book;

import java.io.Serializable;
import java.util.List;

/**
 * The detail page's data of a book (parsed with Gson): the book, its copyright and its tags.
 */
public class BookDetailInfo implements Serializable {

    public Book book;
    public CopyRightInfo copyRightInfo;
    public List<BookTag> tagList;

    public Book getBook() {
        return book;
    }

    public CopyRightInfo getCopyRightInfo() {
        return copyRightInfo;
    }
}
