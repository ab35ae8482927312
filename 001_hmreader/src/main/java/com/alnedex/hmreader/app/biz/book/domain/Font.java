/*
 * Describes a reader font by its id, name, download url and local path.
 */
package com.alnedex.hmreader.app.biz.book.domain;

import java.io.Serializable;

/**
 * A reader font: its id, display name and the font file (a url to download, a local path once
 * downloaded).
 */
public class Font implements Serializable {

    public String id;
    public String name;
    public String url;
    public String path;

    /**
     * Leaves every field null, to be filled in afterwards.
     */
    public Font() {
    }

    /**
     * Sets a local path only; url stays null.
     */
    public Font(String id, String name, String path) {
        this.id = id;
        this.name = name;
        this.path = path;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
