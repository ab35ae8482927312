/*
 * Wraps one compiled regex for an extraction rule. A blank regex leaves mPattern null, so extract
 * then always returns null.
 */
package com.alnedex.hmreader.app.biz.book.bean.extractor;

import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.biz.book.bean.HMExtractor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regex rule: the first match in the source gives its first group, or the whole match when the
 * regex has no group. Used on page urls, and on html for rules written as regex.
 */
public class UrlExtractor extends HMExtractor {

    private final Pattern mPattern;

    public UrlExtractor(String usage, String regex) {
        mUsage = usage;
        mPattern = StringUtils.isBlank(regex) ? null : Pattern.compile(regex);
    }

    @Override
    public String extract(String source) {
        if (mPattern == null || source == null) {
            return null;
        }
        Matcher m = mPattern.matcher(source);
        if (!m.find()) {
            return null;
        }
        // Example: the regex id=(\d+) on "a?id=42&b=1" gives "42", and the regex \d+ gives "42" as
        // the first run of digits. Group 1 is null when it took no part in the match, and then
        // null is returned.
        return m.groupCount() > 0 ? m.group(1) : m.group();
    }
}
