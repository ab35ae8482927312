/*
 * Describes one site of the web-search rules as Gson fills it: its id, the url regexes that
 * recognise it, its kind, and the page plates carrying extraction rules.
 */
package com.alnedex.hmreader.app.bean;

import com.alnedex.hmreader.app.biz.book.bean.model.WebPlate;

import java.util.List;

/**
 * One web site of the web-search rule file (parsed with Gson): how to recognise its urls and the
 * page plates (detail, catalog, content) with their extraction rules.
 * type: "1" Baidu novel, "2" Baidu transcode, anything else a plain site.
 */
public class WebBookSite {

    public String siteId;
    public String name;
    public boolean isDynamicPlate;
    public String type;
    /** Regexes of the site's urls. */
    public List<String> urlPatterns;
    public List<WebPlate> plates;

    public boolean isDynamicPlate() {
        return isDynamicPlate;
    }
}
