package com.alnedex.hmreader.app.biz.book.domain;

import java.io.Serializable;

/**
 * The copyright lines of a book's detail page.
 */
public class CopyRightInfo implements Serializable {

    public boolean show;
    public String name;
    public String content;
    public String fileSize;
    /** Epoch millis, 0 when unknown. */
    public long publishDate;
    public String publisher;
    public String bookNumber;

    public boolean isShow() {
        return show;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }
}
