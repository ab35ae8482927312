/*
 * Serializable bookmark with plain getters and setters; nothing checks the offset against the
 * total or the chapter index against the book.
 */
package com.alnedex.hmreader.app.bean;

import java.io.Serializable;

/**
 * A bookmark: a character offset in a chapter (1-based index), with the chapter name, the
 * sentence at the offset as its label, and the chapter length (total).
 */
public class Bookmark implements Serializable {

    private String bookId;
    private int chapterIndex;
    private String chapterName;
    private int offset;
    private int total;
    private String label;
    /**
     * The creation time is set when the object is built. A parser or setCreateTime replaces it
     * when a saved bookmark is restored, so ordering by time follows the stored value.
     */
    private long createTime = System.currentTimeMillis();

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
