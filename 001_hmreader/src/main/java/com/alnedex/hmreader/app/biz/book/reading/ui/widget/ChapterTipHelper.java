/*
 * Shows a chapter's name as a tip at the bottom when reading reaches a new chapter. It creates one
 * ReadingAdHelper on first use and returns it, so the caller passes the same instance back next
 * time.
 */
package com.alnedex.hmreader.app.biz.book.reading.ui.widget;

import android.app.Activity;

import com.alnedex.hmreader.app.base.PageHost;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.ICatalog;
import com.alnedex.hmreader.app.bean.ICatalogItem;
import com.alnedex.hmreader.app.biz.book.reading.player.tip.ReadingAdHelper;

/**
 * 翻到新章节时在底部提示章节名。
 */
public class ChapterTipHelper {

    /** Shows the tip for chapterIndex (1-based), reusing the tip shown before; returns the tip. */
    public static ReadingAdHelper show(PageHost host, ReadingAdHelper tip, IBook book, ICatalog catalog, int chapterIndex) {
        Activity activity = host == null ? null : host.getActivity();
        // Every failed guard returns the passed tip unchanged, possibly null, so the caller's
        // reference stays usable. Only chapter numbers from 1 to catalog.size() go on.
        if (activity == null || activity.isFinishing() || catalog == null
                || chapterIndex < 1 || chapterIndex > catalog.size()) {
            return tip;
        }
        // Chapter numbers start at 1 but catalog slots start at 0, so chapter 3 reads slot 2.
        ICatalogItem item = catalog.get(chapterIndex - 1);
        if (item == null) {
            return tip;
        }
        if (tip == null) {
            tip = new ReadingAdHelper(activity);
        }
        tip.show(activity, item.getName());
        return tip;
    }
}
