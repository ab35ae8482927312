/*
 * Turns a text page's zero-based index into the one-based "index/count" label for the footer,
 * giving null when there is no page.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.epub;

import com.alnedex.hmreader.text.TextPage;

/**
 * The page position text shown next to the chapter name, e.g. "3/12".
 */
public class PageSummary {

    public static String format(TextPage page) {
        // A page with pageIndex 2 and pageCount 12 gives "3/12"; the null result makes drawFooter
        // skip the centre label.
        return page == null ? null : (page.pageIndex + 1) + "/" + page.pageCount;
    }
}
