/*
 * Serializable holder of one suggestion. Both fields are raw strings from the server.
 */
package com.alnedex.hmreader.app.biz.book.bean;

import java.io.Serializable;

/**
 * A search suggestion for the typed text: type "1" a book name, other types an author.
 */
public class SuggestInfo implements Serializable {
    public String type;
    public String keyword;
}
