/*
 * A plain holder of public fields that the caller fills before a page is drawn and the renderer
 * reads; it does no work itself. Nothing here checks that the fields are set, so any of them may
 * be null or zero.
 */
package com.alnedex.hmreader.app.biz.converter.bookview;

import com.iflytek.lab.widget.bookview.PageRenderer;
import com.alnedex.hmreader.app.bean.IChapter;
import com.alnedex.hmreader.app.biz.book.domain.ReadBackground;
import com.alnedex.hmreader.app.biz.converter.bookview.view.EpubBookView;

/**
 * What a page renderer needs to know while it draws one page.
 */
public class PageRenderContext {

    public boolean canPlay;
    public EpubBookView bookView;
    /**
     * The renderer the book view holds; actions are reported with it.
     */
    public PageRenderer renderer;
    public EpubBookView pageDataProvider;
    public ReadBackground background;
    public int chapterIndex;
    public IChapter chapter;
    public String chapterName;
}
