/*
 * Adapts the grep base to a single web chapter page. A negative chapter count makes search and
 * find look only at the chapter index they are given. Whatever that index is, the text is loaded
 * from the page URL held here, with the chapter name in front.
 */
package com.alnedex.hmreader.app.biz.book.reading.grep;

import android.text.TextUtils;

import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.WebChapterInfo;
import com.alnedex.hmreader.app.biz.book.domain.WebChapter;
import com.alnedex.hmreader.app.biz.book.reading.service.WebPlayQueue;

/**
 * 网络书书内查找：只查当前网页章节（章节名 + 正文）。
 */
public class WebTextGrepPresenter extends TextGrepPresenter {
    private WebChapterInfo chapterInfo;

    public WebTextGrepPresenter(IBook book, WebChapterInfo chapterInfo) {
        super(book);
        this.chapterInfo = chapterInfo;
    }

    /** Still usable for this book and chapter page? */
    public boolean load(IBook book, WebChapterInfo chapterInfo) {
        // True only for the same book id and the same page URL, with both chapter infos present;
        // in that case the caller can keep this presenter and its cached text.
        return isSameBook(book) && chapterInfo != null && this.chapterInfo != null
                && TextUtils.equals(chapterInfo.getUrl(), this.chapterInfo.getUrl());
    }

    @Override
    protected int getChapterCount() {
        return -1;
    }

    @Override
    protected String loadChapterText(int chapterIndex) throws Exception {
        WebChapter chapter = WebPlayQueue.loadChapter(chapterInfo.getUrl());
        if (chapter == null) {
            // Throwing, rather than returning empty text, makes the executor report a failure, so
            // the UI gets onSearchFailed instead of an empty result.
            throw new IllegalStateException("章节加载失败: " + chapterInfo.getUrl());
        }
        String name = chapter.getChapterInfo() == null ? null : chapter.getChapterInfo().getName();
        return (name == null ? "" : name) + chapter.getContent();
    }

    @Override
    protected int getTitleLength(int chapterIndex) {
        String name = chapterInfo.getName();
        return name == null ? 0 : name.length();
    }
}
