/*
 * Serializable description of one plate as read from the rule file. WebPlatePattern compiles
 * urlPatterns and turns urlRules and htmlRules into extractors. All fields are public, and the
 * lists may be null.
 */
package com.alnedex.hmreader.app.biz.book.bean.model;

import java.io.Serializable;
import java.util.List;

/**
 * One plate (kind of page) of a book site in the rule file: which urls it covers and the rules
 * that read its values.
 */
public class WebPlate implements Serializable {

    public static final int TYPE_BOOK_DETAIL = 1;
    public static final int TYPE_BOOK_CONTENT = 2;

    public String name;
    /** 1 book detail page, 2 chapter content page, anything else an other page */
    public int type;
    /** a Baidu transcoded page, read by its own parser */
    public boolean baiduTCX;
    /** a page of the site that holds nothing to read (search, login, ...) */
    public boolean invalid;
    /**
     * Each regex is tested with find, so it may match anywhere in a url. Blank entries are skipped
     * when the patterns are compiled.
     */
    public List<String> urlPatterns;
    public List<WebRule> urlRules;
    public List<WebRule> htmlRules;

    public boolean isInvalidPage() {
        return invalid;
    }

    /**
     * A rule: usage is the rule-type code (see HMExtractor.mUsage); xpath for html, else regex.
     */
    public static class WebRule implements Serializable {
        public String usage;
        public String xpath;
        public String regex;
    }
}
