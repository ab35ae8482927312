/*
 * Adapts the grep base to a text book with a catalog. Chapters are numbered from 1 up to the
 * catalog size, and each chapter's text is its name followed directly by its content, both loaded
 * through ChapterLoader.
 */
package com.alnedex.hmreader.app.biz.book.reading.search;

import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.ICatalog;
import com.alnedex.hmreader.app.bean.ICatalogItem;
import com.alnedex.hmreader.app.bean.IChapter;
import com.alnedex.hmreader.app.biz.book.reading.grep.TextGrepPresenter;
import com.alnedex.hmreader.app.biz.converter.bookview.epub.ChapterLoader;

/**
 * 文字书书内查找：按目录逐章加载（章节名 + 正文）查找。
 */
public class GrepSearchNavigator extends TextGrepPresenter {
    private final ICatalog catalog;

    public GrepSearchNavigator(IBook book, ICatalog catalog, int chapterIndex) {
        super(book);
        this.catalog = catalog;
    }

    @Override
    protected int getChapterCount() {
        // Without a catalog the count is 0, which makes search and find look at no chapter.
        return catalog == null ? 0 : catalog.size();
    }

    @Override
    protected String loadChapterText(int chapterIndex) throws Exception {
        IChapter chapter = ChapterLoader.loadSync(book, catalog, chapterIndex);
        if (chapter == null) {
            return "";
        }
        String name = chapter.getChapterInfo() == null ? null : chapter.getChapterInfo().getName();
        // There is no separator between name and content, so the name's length is exactly the
        // offset at which the content starts.
        return (name == null ? "" : name) + (chapter.getContent() == null ? "" : chapter.getContent());
    }

    @Override
    protected int getTitleLength(int chapterIndex) {
        // The catalog is 0-based, while chapter numbers start at 1.
        ICatalogItem item = catalog == null ? null : catalog.get(chapterIndex - 1);
        return item == null || item.getName() == null ? 0 : item.getName().length();
    }
}
