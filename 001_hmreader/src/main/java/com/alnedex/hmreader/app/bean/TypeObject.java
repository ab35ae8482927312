/*
 * Pairs a row type with its untyped data, for lists that mix kinds of rows.
 */
package com.alnedex.hmreader.app.bean;

/**
 * One item of a list that mixes kinds of rows: the row type and its data.
 */
public class TypeObject {

    public int type;
    public Object object;

    public TypeObject(int type, Object object) {
        this.type = type;
        this.object = object;
    }
}
