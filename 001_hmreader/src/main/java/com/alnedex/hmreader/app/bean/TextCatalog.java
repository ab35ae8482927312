/*
 * Implements the catalog for store text books over a mutable chapter list that the JSON parser
 * fills. Lookups tolerate a null list and out-of-range indexes by returning 0 or null instead of
 * throwing. Items keep the server's string index and free flag and convert them on demand.
 */
package com.alnedex.hmreader.app.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The chapter list of a store text book (parsed from the server's catalog JSON).
 */
public class TextCatalog implements ICatalog<TextCatalog.Item> {

    public String bookId;
    public List<Item> chapters = new ArrayList<>();

    @Override
    public List<Item> getCatalog() {
        return chapters;
    }

    @Override
    public int size() {
        return chapters == null ? 0 : chapters.size();
    }

    @Override
    public Item get(int index) {
        // Takes a 0-based list position, not the chapter index. Position 0 is the chapter whose
        // chapterIndex is "1", and -1 or size() gives null.
        return chapters == null || index < 0 || index >= chapters.size() ? null : chapters.get(index);
    }

    /**
     * One chapter of the list. isFree: "1" free, "0" to be bought.
     */
    public static class Item implements ICatalogItem {

        public int chapterId;
        public String chapterIndex;
        public String name;
        public String isFree;

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getChapterIndex() {
            return chapterIndex;
        }

        @Override
        public int getChapterIndex(int defaultValue) {
            try {
                // Trims before parsing, so " 12 " gives 12. A null index or text such as "abc"
                // falls back to the default.
                return Integer.parseInt(chapterIndex.trim());
            } catch (Exception e) {
                return defaultValue;
            }
        }

        @Override
        public int getChapterId() {
            return chapterId;
        }

        public boolean isFree() {
            // Anything other than exactly "0" counts as free, including null and an empty string.
            return !"0".equals(isFree);
        }
    }
}
