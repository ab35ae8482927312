/*
 * Carries the id of the book added to the shelf; the no-argument constructor leaves it null.
 */
package com.alnedex.hmreader.app.event;

/**
 * Posted after a book was added to the shelf.
 */
public class BookAddToShelfEvent {

    public String bookId;

    public BookAddToShelfEvent() {
    }

    public BookAddToShelfEvent(String bookId) {
        this.bookId = bookId;
    }
}
