/*
 * Declares what page renderers ask of the read model: the book, per-chapter objects and names,
 * whether playback is possible, and which spoken range, search hits and bookmarks to mark. Through
 * its parents it also carries the view configuration and controller contracts, so one object
 * serves both roles.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.view;

import com.iflytek.lab.bean.Range;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.IChapter;
import com.alnedex.hmreader.app.biz.converter.bookview.controller.BookViewController;
import com.alnedex.hmreader.app.biz.converter.bookview.core.ViewConfig;

import java.util.ArrayList;

/**
 * The read model as the page renderers see it: the book, its chapters and what to mark on a page.
 */
public interface EpubBookView extends ViewConfig, BookViewController {

    IBook getBook();

    boolean canPlay();

    IChapter getChapter(int chapterIndex);

    String getChapterName(int chapterIndex);

    int getChapterNameLength(int chapterIndex);

    /**
     * The sentence being spoken in that chapter, or null.
     */
    Range getPlayingRange(int chapterIndex);

    /**
     * Search hits to mark in that chapter, or null.
     */
    ArrayList<Range> getHighlightRanges(int chapterIndex);

    boolean hasBookmarkInRange(int chapterIndex, int globalStart, int globalEnd);
}
