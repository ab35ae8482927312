package com.alnedex.hmreader.app.base;

/**
 * A page that can reload its data.
 */
public interface Reloadable {
    void reload();
}
