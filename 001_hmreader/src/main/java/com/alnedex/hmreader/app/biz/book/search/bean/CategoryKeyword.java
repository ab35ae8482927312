/*
 * Serializable holder of a category's name and its first-, second- and third-level ids. All fields
 * are public and unset by default.
 */
package com.alnedex.hmreader.app.biz.book.search.bean;

import java.io.Serializable;

/**
 * A category entry of the search results: the keyword names a category of the store.
 */
public class CategoryKeyword implements Serializable {
    public String name;
    public String firstCategoryId;
    public String secondCategoryId;
    public String thirdCategoryId;
}
