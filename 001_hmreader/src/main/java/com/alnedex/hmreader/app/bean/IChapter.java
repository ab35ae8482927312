/*
 * Declares a loaded chapter as its book id, catalog entry and text.
 */
package com.alnedex.hmreader.app.bean;

/**
 * A loaded chapter: its catalog entry and its text.
 */
public interface IChapter {

    String getBookId();

    ICatalogItem getChapterInfo();

    String getContent();
}
