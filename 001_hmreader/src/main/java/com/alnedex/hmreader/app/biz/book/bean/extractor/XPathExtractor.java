/*
 * Runs one XPath rule over a page's html with jsoup and joins the matched texts or attribute
 * values. extract first removes a trailing text() or @attr step, because selectXpath selects
 * elements. For an attribute it adds a predicate on the element itself or on it and its
 * descendants, and then keeps only the non-blank values. Parsing goes through parse, which holds
 * the last html and its Document in static fields under the class lock, so a run of rules over one
 * page parses it once.
 */
package com.alnedex.hmreader.app.biz.book.bean.extractor;

import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.biz.book.bean.HMExtractor;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Html rule written as an XPath (jsoup's selectXpath). An ending "/text()" or an element gives the
 * element's visible text, "/@attr" (or "//@attr", on the element and those below) the attribute.
 * Several results are joined by line breaks.
 */
public class XPathExtractor extends HMExtractor {

    /**
     * Group 1 is the single or double slash, and group 3 is the attribute name, which is null for
     * text().
     */
    private static final Pattern ENDING = Pattern.compile("(//?)(text\\(\\)|@([\\w-]+))$");

    // The last parsed page: the rules of one page all run on the same html.
    private static String sLastHtml;
    private static Document sLastDoc;

    private final String mXPath;

    public XPathExtractor(String xpath) {
        mXPath = xpath;
    }

    public XPathExtractor(String usage, String xpath) {
        mUsage = usage;
        mXPath = xpath;
    }

    private static synchronized Document parse(String html) {
        // Compares content, not reference, so equal html passed as a different string still reuses
        // the Document. html must not be null here, which extract ensures.
        if (sLastDoc == null || !html.equals(sLastHtml)) {
            sLastDoc = Jsoup.parse(html);
            sLastHtml = html;
        }
        return sLastDoc;
    }

    @Override
    public String extract(String html) {
        if (StringUtils.isBlank(html) || StringUtils.isBlank(mXPath)) {
            return null;
        }
        String xpath = mXPath.trim();
        String attr = null;
        Matcher m = ENDING.matcher(xpath);
        if (m.find()) {
            attr = m.group(3);
            xpath = xpath.substring(0, m.start());
            if (attr != null) {
                // Example: "//div/a/@href" becomes "//div/a/self::*[@href]", and "//div//@href"
                // becomes "//div/descendant-or-self::*[@href]". In both cases element.attr then
                // reads href.
                xpath += (m.group(1).length() == 2 ? "/descendant-or-self::*" : "/self::*") + "[@" + attr + "]";
            }
        }
        StringBuilder sb = new StringBuilder();
        try {
            for (Element element : parse(html).selectXpath(xpath)) {
                String value = attr == null ? text(element) : element.attr(attr);
                if (StringUtils.isNotBlank(value)) {
                    sb.append(sb.length() > 0 ? "\n" : "").append(value.trim());
                }
            }
        } catch (RuntimeException e) {
            return null; // a rule jsoup can't read matches nothing
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * The visible text of the element, with a line break at each &lt;br&gt; and block element.
     */
    public static String text(Element element) {
        StringBuilder sb = new StringBuilder();
        NodeTraversor.traverse((node, depth) -> {
            if (node instanceof TextNode) {
                sb.append(((TextNode) node).text());
            } else if (node.nameIs("br") || node instanceof Element && ((Element) node).isBlock()) {
                sb.append('\n');
            }
        }, element);
        // Drops spaces, tabs and no-break spaces before a break and all whitespace after it, so
        // several breaks in a row become one.
        return sb.toString().replaceAll("[ \\t\\u00a0]*\\n\\s*", "\n").trim();
    }
}
