package com.alnedex.hmreader.app.biz.converter.listen;

import com.iflytek.epub.model.EPubCatalog;
import com.iflytek.epub.model.EPubCatalogItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the catalogue entry of the EPUB spine item being spoken, starting from the entry the book
 * gave for that spine item.
 */
public class CatalogCursor {

    public final int spineIndex;
    private final int catalogIndex;
    private final List<EPubCatalogItem> items;

    private CatalogCursor(int spineIndex, int catalogIndex, List<EPubCatalogItem> items) {
        this.spineIndex = spineIndex;
        this.catalogIndex = catalogIndex;
        this.items = items;
    }

    /**
     * catalogIndex comes from StreamEPubBook.parseCatalogIndex(spineIndex), which also makes its
     * catalogue the one this cursor walks.
     */
    public static CatalogCursor create(int spineIndex, int catalogIndex) {
        EPubCatalog catalog = EPubCatalog.lastIndexed();
        // With no indexed catalogue the list is empty, so findItem always returns null.
        List<EPubCatalogItem> items = catalog == null ? new ArrayList<EPubCatalogItem>() : catalog.flat();
        return new CatalogCursor(spineIndex, catalogIndex, items);
    }

    /**
     * The last entry of the spine item whose anchor is at or before offset, else the cursor's entry.
     */
    public EPubCatalogItem findItem(int spineIndex, int offset) {
        // A catalogIndex outside the list, such as -1 when the spine item has no entry, gives
        // null.
        if (catalogIndex < 0 || catalogIndex >= items.size()) {
            return null;
        }
        EPubCatalogItem found = items.get(catalogIndex);
        // Only the entries right after the cursor's entry are scanned, stopping at the first one
        // from another spine item. Negative offsets are skipped. For example, entries at offsets
        // 0, 500 and 1200 with offset 800 give the entry at 500.
        for (int i = catalogIndex + 1; i < items.size(); i++) {
            EPubCatalogItem item = items.get(i);
            if (item.spineIndex != spineIndex) {
                break;
            }
            if (item.offset >= 0 && item.offset <= offset) {
                found = item;
            }
        }
        return found;
    }
}
