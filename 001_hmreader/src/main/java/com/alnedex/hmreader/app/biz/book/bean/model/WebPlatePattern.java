/*
 * Prepares a WebPlate for matching when it is constructed. Url regexes are compiled once, url
 * rules become UrlExtractors kept in file order, and html rules become extractors keyed by their
 * rule-type code. Later calls only read these results. The type helpers compare the plate's raw
 * type with the WebPlate constants.
 */
package com.alnedex.hmreader.app.biz.book.bean.model;

import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.biz.book.bean.HMExtractor;
import com.alnedex.hmreader.app.biz.book.bean.extractor.UrlExtractor;
import com.alnedex.hmreader.app.biz.book.bean.extractor.XPathExtractor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A plate of a site with its url patterns compiled and its rules turned into extractors.
 */
public class WebPlatePattern {

    public final WebPlate mWebPlate;
    /** html rules by rule-type code */
    public final Map<String, HMExtractor> mHtmlExtractor = new HashMap<>();
    public final List<UrlExtractor> mUrlExtractor = new ArrayList<>();
    private final List<Pattern> mPatterns = new ArrayList<>();

    public WebPlatePattern(WebPlate plate) {
        mWebPlate = plate;
        if (plate.urlPatterns != null) {
            for (String regex : plate.urlPatterns) {
                if (StringUtils.isNotBlank(regex)) {
                    mPatterns.add(Pattern.compile(regex));
                }
            }
        }
        if (plate.urlRules != null) {
            for (WebPlate.WebRule rule : plate.urlRules) {
                mUrlExtractor.add(new UrlExtractor(rule.usage, rule.regex));
            }
        }
        if (plate.htmlRules != null) {
            for (WebPlate.WebRule rule : plate.htmlRules) {
                // A rule with an xpath is read as XPath. Otherwise its regex is used, and a blank
                // regex gives an extractor that always returns null.
                HMExtractor extractor = StringUtils.isNotBlank(rule.xpath)
                        ? new XPathExtractor(rule.usage, rule.xpath) : new UrlExtractor(rule.usage, rule.regex);
                // Entries are keyed by usage, so a later rule with the same code replaces an
                // earlier one, whereas the url list keeps them all.
                mHtmlExtractor.put(rule.usage, extractor);
            }
        }
    }

    public String getName() {
        return mWebPlate.name;
    }

    public boolean isBookDetail() {
        return mWebPlate.type == WebPlate.TYPE_BOOK_DETAIL;
    }

    public boolean isBookContent() {
        return mWebPlate.type == WebPlate.TYPE_BOOK_CONTENT;
    }

    public boolean isBaiduTCX() {
        return mWebPlate.baiduTCX;
    }

    public boolean isMatch(String url) {
        if (url == null) {
            return false;
        }
        // A plate with no patterns matches no url.
        for (Pattern pattern : mPatterns) {
            if (pattern.matcher(url).find()) {
                return true;
            }
        }
        return false;
    }
}
