/*
 * A checked exception that carries only a message.
 */
package com.alnedex.hmreader.app.biz.book.reading;

/**
 * 阅读器加载书籍内容时的异常，用于上报。
 */
public class BookReadException extends Exception {
    public BookReadException(String message) {
        super(message);
    }
}
