/*
 * Picks a chapter title in three steps, each used only when the step before gives a missing or
 * blank name.
 */
package com.alnedex.hmreader.app.biz.book.catalog.model.helper;

import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.bean.ICatalog;
import com.alnedex.hmreader.app.bean.ICatalogItem;
import com.alnedex.hmreader.app.bean.IChapter;

/**
 * The title shown for a chapter: the loaded chapter's name, else the catalog's, else
 * "第N章".
 */
public class ChapterTitleHelper {

    /**
     * @param chapterIndex 1-based
     */
    public static String getTitle(ICatalog catalog, IChapter chapter, int chapterIndex) {
        if (chapter != null && chapter.getChapterInfo() != null && StringUtils.isNotBlank(chapter.getChapterInfo().getName())) {
            return chapter.getChapterInfo().getName();
        }
        // catalog.get takes a 0-based position, hence chapterIndex - 1, so chapter 1 reads entry
        // 0.
        Object item = catalog == null ? null : catalog.get(chapterIndex - 1);
        if (item instanceof ICatalogItem && StringUtils.isNotBlank(((ICatalogItem) item).getName())) {
            return ((ICatalogItem) item).getName();
        }
        // Also reached when catalog is null or its entry is not an ICatalogItem.
        return "第" + chapterIndex + "章";
    }
}
