// Stands in for the maker's EPUB reader library (com.iflytek.epub), written from the app's calls.
package com.iflytek.epub.model;

import java.util.ArrayList;
import java.util.List;

public class EPubCatalog {

    private static EPubCatalog lastIndexed;

    public final List<EPubCatalogItem> items = new ArrayList<>();
    private List<EPubCatalogItem> flatItems;

    /**
     * All entries in reading order, children right after their parent.
     */
    public synchronized List<EPubCatalogItem> flat() {
        if (flatItems == null) {
            List<EPubCatalogItem> list = new ArrayList<>();
            addAll(items, list);
            flatItems = list;
        }
        return flatItems;
    }

    private static void addAll(List<EPubCatalogItem> from, List<EPubCatalogItem> to) {
        for (EPubCatalogItem item : from) {
            to.add(item);
            addAll(item.children, to);
        }
    }

    static void markIndexed(EPubCatalog catalog) {
        lastIndexed = catalog;
    }

    /**
     * The catalog last asked for an index by StreamEPubBook.parseCatalogIndex.
     */
    public static EPubCatalog lastIndexed() {
        return lastIndexed;
    }
}
