/*
 * Data holder for one background music entry from the server list.
 */
package com.alnedex.hmreader.app.biz.book.backaudio.data;

/**
 * A background music that can play under the reading voice.
 */
public class BackAudio {

    public long id;

    public String name;

    public String url;
}
