/*
 * Reads an arbitrary page with Jsoup when no site rule applies. parse passes every link through
 * readLink, which fills the next, previous and catalog urls. It then scores each block element by
 * the length of the text that is its own and takes the highest scorer as content. The instance is
 * only the result, and a field left null means that part was not found.
 */
package com.alnedex.hmreader.app.biz.book.search.bean;

import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.biz.book.bean.extractor.XPathExtractor;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Generic reading of a page that no site rule covers: the title, the block holding the most
 * text of its own as content, and the links whose text names the previous/next chapter or the
 * catalog.
 */
public class HMWebFallback {

    /**
     * The elements scored as content candidates. body is included so that a page without wrapper
     * blocks still yields content.
     */
    private static final String BLOCKS = "div, article, section, td, pre, main, body";

    public String mTitle;
    public String mContent;
    public String mNextPageUrl;
    public String mPrevPageUrl;
    public String mCatalogUrl;

    public static HMWebFallback parse(String url, String html) {
        HMWebFallback fallback = new HMWebFallback();
        if (StringUtils.isBlank(html)) {
            return fallback;
        }
        // The base url lets absUrl turn relative hrefs into full addresses. With a null url the
        // base is empty, and relative links stay as written.
        Document doc = Jsoup.parse(html, url == null ? "" : url);
        Element h1 = doc.selectFirst("h1");
        // A title that is not blank wins. Otherwise the first h1 is used, and with neither the
        // blank title is kept.
        fallback.mTitle = StringUtils.isNotBlank(doc.title()) || h1 == null ? doc.title() : h1.text();
        for (Element link : doc.select("a[href]")) {
            fallback.readLink(link);
        }
        Element best = null;
        int bestLength = 0;
        for (Element block : doc.select(BLOCKS)) {
            // block children hold their own text, and link lists (menus, catalogs) are not content
            int length = block.text().length();
            for (Element child : block.children()) {
                if (child.is(BLOCKS + ", ul, table, a")) {
                    // Example: a div of 1,000 characters with a child ul of 300 and a child div of
                    // 500 scores 200. That child div is scored on its own later in the same loop.
                    length -= child.text().length();
                }
            }
            // The comparison is strictly greater, so among equal scores the first block stays, and
            // a block scoring zero or less is never chosen.
            if (length > bestLength) {
                best = block;
                bestLength = length;
            }
        }
        // The content text comes from XPathExtractor.text on the chosen element, not from Jsoup's
        // text().
        fallback.mContent = best == null ? null : XPathExtractor.text(best);
        return fallback;
    }

    private void readLink(Element link) {
        String href = link.attr("href").trim();
        // Skips empty links and javascript links, checking the prefix without regard to case.
        if (href.isEmpty() || href.toLowerCase().startsWith("javascript")) {
            return;
        }
        String abs = link.absUrl("href");
        // absUrl returns empty when it cannot resolve the link, and the raw href is kept then.
        href = abs.isEmpty() ? href : abs;
        String text = link.text();
        // Only the first matching link of each kind is kept, in document order. A link taken as
        // next is never also taken as previous or catalog.
        if (mNextPageUrl == null && (text.contains("下一章") || text.contains("下一页") || text.contains("下页"))) {
            mNextPageUrl = href;
        } else if (mPrevPageUrl == null && (text.contains("上一章") || text.contains("上一页") || text.contains("上页"))) {
            mPrevPageUrl = href;
        } else if (mCatalogUrl == null && (text.contains("目录") || text.contains("章节列表"))) {
            mCatalogUrl = href;
        }
    }
}
