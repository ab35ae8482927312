/*
 * Wraps one site from the rule file: its url regexes are compiled once, and each plate becomes a
 * WebPlatePattern in file order. isMatch decides whether a url belongs to the site, and
 * selectPlate then picks the plate. Plate order therefore sets priority when several plates match.
 * The type helpers read the site's type code as the strings "1" and "2".
 */
package com.alnedex.hmreader.app.biz.book.bean.model;

import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.bean.WebBookSite;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A book site of the rule file: tells whether a url belongs to the site and which plate it is.
 */
public class WebsiteMatcher {

    public final WebBookSite mWebSite;
    private final List<Pattern> mPatterns = new ArrayList<>();
    private final List<WebPlatePattern> mPlates = new ArrayList<>();

    public WebsiteMatcher(WebBookSite site) {
        mWebSite = site;
        if (site.urlPatterns != null) {
            for (String regex : site.urlPatterns) {
                if (StringUtils.isNotBlank(regex)) {
                    mPatterns.add(Pattern.compile(regex));
                }
            }
        }
        if (site.plates != null) {
            for (WebPlate plate : site.plates) {
                mPlates.add(new WebPlatePattern(plate));
            }
        }
    }

    public boolean isMatch(String url) {
        if (url == null) {
            return false;
        }
        // A site with no patterns matches no url. find lets a pattern match anywhere in the url.
        for (Pattern pattern : mPatterns) {
            if (pattern.matcher(url).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first plate whose patterns match the url as given or with its query reordered.
     */
    public WebPlatePattern selectPlate(String url) {
        // Computed once before the loop rather than once per plate.
        String reordered = StringUtils.reorderUriParameters(url);
        for (WebPlatePattern plate : mPlates) {
            if (plate.isMatch(url) || plate.isMatch(reordered)) {
                return plate;
            }
        }
        return null;
    }

    public String getName() {
        return mWebSite.name;
    }

    public WebBookSite getWebSite() {
        return mWebSite;
    }

    public boolean isBaiduNovel() {
        return "1".equals(mWebSite.type);
    }

    public boolean isBaiduTCX() {
        return "2".equals(mWebSite.type);
    }
}
