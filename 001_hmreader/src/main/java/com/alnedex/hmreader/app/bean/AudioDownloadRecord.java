package com.alnedex.hmreader.app.bean;

import java.io.Serializable;

/**
 * A downloaded audio file: what it belongs to (outer type "book" and the book id) and where it is.
 */
public class AudioDownloadRecord implements Serializable {

    public String outerType;
    public String outerId;
    public String path;

    public String getOuterType() {
        return outerType;
    }

    public String getOuterId() {
        return outerId;
    }
}
