package com.alnedex.hmreader.app.biz.book.bean;

/**
 * One extraction rule of a web page plate: gives a value (book name, chapter url, ...) from a
 * source text (the page url or its html).
 */
public abstract class HMExtractor {

    /**
     * What the value is used for, a rule-type code: "1" name, "2" cover, "3" catalog url, "4"
     * previous chapter, "5" next chapter, "6" previous page, "7" next page, "8" content, "9"
     * chapter name, "10" book id, "11" chapter id.
     */
    public String mUsage;

    /**
     * @return the extracted value, null when nothing matches
     */
    public abstract String extract(String source);
}
