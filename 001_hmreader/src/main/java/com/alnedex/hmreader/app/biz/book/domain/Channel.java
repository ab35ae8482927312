/*
 * A plain data holder of three public string fields, with no behaviour.
 */
package com.alnedex.hmreader.app.biz.book.domain;

import java.io.Serializable;

/**
 * A channel (tab) of the book store: its id, name and page url.
 */
public class Channel implements Serializable {

    public String id;
    public String name;
    public String url;
}
