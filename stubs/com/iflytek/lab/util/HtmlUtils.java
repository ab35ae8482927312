// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.util;

import java.util.regex.Pattern;

public class HtmlUtils {

    private static final Pattern SCRIPT_STYLE = Pattern.compile("(?is)<(script|style)[^>]*>.*?</\\1>");
    private static final Pattern COMMENT = Pattern.compile("(?s)<!--.*?-->");
    private static final Pattern BREAK = Pattern.compile("(?i)<(br|/p|/div|/h[1-6]|/li)[^>]*>");
    private static final Pattern TAG = Pattern.compile("(?s)<[^>]+>");

    /** The page's visible text (tags, scripts and styles removed, entities decoded); null when html is null or can't be read. */
    public static String extractHtmlSafe(String html) {
        if (html == null) {
            return null;
        }
        try {
            String text = SCRIPT_STYLE.matcher(html).replaceAll("");
            text = COMMENT.matcher(text).replaceAll("");
            text = BREAK.matcher(text).replaceAll("\n");
            text = TAG.matcher(text).replaceAll("");
            text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
            return text.replaceAll("[ \\t\\x0B\\f\\r]+", " ").replaceAll("\\n\\s*\\n+", "\n").trim();
        } catch (Throwable t) {
            return null;
        }
    }
}
