/*
 * Declares what one chapter-list entry exposes: its name, its 1-based index as text or as a
 * number, and a numeric id.
 */
package com.alnedex.hmreader.app.bean;

import java.io.Serializable;

/**
 * One entry of a catalog.
 */
public interface ICatalogItem extends Serializable {

    String getName();

    /**
     * The 1-based chapter index as the server gives it (a string).
     */
    String getChapterIndex();

    /**
     * The chapter index as a number, or the given default when it isn't one.
     */
    int getChapterIndex(int defaultValue);

    int getChapterId();
}
