// Stands in for the maker's EPUB reader library (com.iflytek.epub), written from the app's calls.
package com.iflytek.epub.bean;

import android.graphics.Paint;

import com.iflytek.epub.model.EPubCatalogItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One cut page of a spine item. start()/end() are offsets in the spine item's plain text.
 */
public class EPubPage {

    /**
     * Reading progress of the page in the whole book: text ("12.5%") and whole percent.
     */
    public String mProgress;
    public int mProgressInt;
    public EPubCatalogItem mCatalogItem;
    /**
     * Free for the cutter's user (the app stores the cut version on the first page).
     */
    public int mTag;
    public int mSpineIndex;
    public int mPageIndex;
    /**
     * The paint the page was measured with; draw with it so the lines fit.
     */
    public Paint mPaint;

    private final List<EPubPageItem> items = new ArrayList<>();

    public List<EPubPageItem> getItems() {
        return items;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int start() {
        return items.isEmpty() ? 0 : items.get(0).start();
    }

    public int end() {
        int end = 0;
        for (EPubPageItem item : items) {
            end = Math.max(end, item.end());
        }
        return end;
    }

    /**
     * The page holding offset: the last page starting at or before it (0 for earlier offsets), -1 for
     * no pages.
     */
    public static int getPageIndex(List<EPubPage> pages, int offset) {
        if (pages == null || pages.isEmpty()) {
            return -1;
        }
        for (int i = pages.size() - 1; i > 0; i--) {
            if (!pages.get(i).isEmpty() && offset >= pages.get(i).start()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The page holding the element with the anchor id; 0 when not found, -1 for no pages.
     */
    public static int getPageIndex(List<EPubPage> pages, String id) {
        if (pages == null || pages.isEmpty()) {
            return -1;
        }
        if (id != null && id.length() > 0) {
            for (int i = 0; i < pages.size(); i++) {
                for (EPubPageItem item : pages.get(i).items) {
                    if (id.equals(item.element.mId)) {
                        return i;
                    }
                }
            }
        }
        return 0;
    }
}
