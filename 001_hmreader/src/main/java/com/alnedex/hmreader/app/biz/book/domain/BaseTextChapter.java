package com.alnedex.hmreader.app.biz.book.domain;

/**
 * A chapter of plain text (store TXT, local TXT, web page), as opposed to an EPUB spine item.
 */
public abstract class BaseTextChapter extends ReadChapter {
}
