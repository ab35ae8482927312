/*
 * Serializable holder of one hot keyword. isOperate is true only when operate is exactly 1, so 0
 * or any other value reads as not promoted.
 */
package com.alnedex.hmreader.app.biz.book.bean;

import java.io.Serializable;

/**
 * A hot search keyword from the server.
 */
public class HotKeyInfo implements Serializable {

    public String name;
    /** "0" configured by operations, other values computed from searches */
    public String source;
    /** 1 when the keyword is promoted by operations */
    public int operate;

    public String getName() {
        return name;
    }

    public String getSource() {
        return source;
    }

    public boolean isOperate() {
        return operate == 1;
    }
}
