/*
 * Main-thread results of a walk: a found position, each chapter passed, reaching the edge with no
 * hit, or a failure while loading.
 */
package com.alnedex.hmreader.app.biz.book.reading.grep.callback;

import com.iflytek.epub.bean.IntTriple;

/**
 * 书内查找的结果回调（主线程）。next 为 true 表示向后查找。
 */
public interface TextGrepCallback {
    /** hit: mFirst 章节序号（从 1 开始），mSecond/mThird 命中的起止位置（含章节名）。 */
    void onPositionFound(boolean next, IntTriple hit);

    /** 查找经过一章时回调：章节序号、关键词、是否为开始查找的那一章。 */
    void onMatchSelected(int chapterIndex, String text, boolean firstPage);

    void onNoMore(boolean next);

    void onSearchFailed();
}
