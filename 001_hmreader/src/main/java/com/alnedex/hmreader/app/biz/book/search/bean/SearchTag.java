/*
 * Serializable holder of a tag's name, its one public field.
 */
package com.alnedex.hmreader.app.biz.book.search.bean;

import java.io.Serializable;

/**
 * A theme tag entry of the search results: the keyword names a tag of the store.
 */
public class SearchTag implements Serializable {
    public String name;
}
