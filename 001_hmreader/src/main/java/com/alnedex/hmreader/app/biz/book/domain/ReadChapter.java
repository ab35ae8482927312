package com.alnedex.hmreader.app.biz.book.domain;

/**
 * A chapter the reader can render page by page (store, local and web chapters).
 */
public abstract class ReadChapter extends BaseChapter {
}
