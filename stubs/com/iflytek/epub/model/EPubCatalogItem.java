// Stands in for the maker's EPUB reader library (com.iflytek.epub), written from the app's calls.
package com.iflytek.epub.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the table of contents: its title, the spine item it points into and the anchor in it.
 */
public class EPubCatalogItem {

    public String text;
    public String href;
    public String anchor;
    public int spineIndex = -1;
    /**
     * Where the anchor starts in the spine item's text; -1 until StreamEPubBook.parseCatalogIndex
     * looked at that spine item.
     */
    public int offset = -1;
    public int level;
    public final List<EPubCatalogItem> children = new ArrayList<>();

    @Override
    public String toString() {
        return text;
    }
}
