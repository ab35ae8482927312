/*
 * Declares the read side of a book's chapter list, which each catalog type implements over its own
 * items.
 */
package com.alnedex.hmreader.app.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The chapter list of a book. Items are in reading order; item i is chapter i + 1.
 */
public interface ICatalog<T extends ICatalogItem> extends Serializable {

    List<T> getCatalog();

    int size();

    T get(int index);
}
