// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.util;


import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class StringUtils {

    private static final Pattern URL_PATTERN = Pattern.compile(
            "^((https?|ftp)://)?(([\\w-]+\\.)+[a-zA-Z]{2,}|\\d{1,3}(\\.\\d{1,3}){3})(:\\d+)?(/\\S*)?$", Pattern.CASE_INSENSITIVE);

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(CharSequence s) {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    public static int length(CharSequence s) {
        return s == null ? 0 : s.length();
    }

    /** True when s equals one of the candidates. */
    public static boolean isIn(String s, String... candidates) {
        if (candidates == null) {
            return false;
        }
        for (String c : candidates) {
            if (c == null ? s == null : c.equals(s)) {
                return true;
            }
        }
        return false;
    }

    /** True when s starts with any of the prefixes. */
    public static boolean startsWith(String s, String... prefixes) {
        if (s == null || prefixes == null) {
            return false;
        }
        for (String p : prefixes) {
            if (p != null && s.startsWith(p)) {
                return true;
            }
        }
        return false;
    }

    /** Substring clamped to the string's bounds; null stays null. */
    public static String substring(String s, int start, int end) {
        if (s == null) {
            return null;
        }
        start = Math.max(0, Math.min(start, s.length()));
        end = Math.max(start, Math.min(end, s.length()));
        return s.substring(start, end);
    }

    /** Display length: a character outside ASCII counts 2, an ASCII one 1. */
    public static int calcTextLength(String s) {
        if (s == null) {
            return 0;
        }
        int len = 0;
        for (int i = 0; i < s.length(); i++) {
            len += s.charAt(i) < 128 ? 1 : 2;
        }
        return len;
    }

    public static String getFirstLine(String s) {
        if (s == null) {
            return null;
        }
        int idx = s.indexOf('\n');
        if (idx < 0) {
            return s;
        }
        String line = s.substring(0, idx);
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }

    public static boolean isUrl(String s) {
        return s != null && URL_PATTERN.matcher(s.trim()).matches();
    }

    /** Gives the url a scheme when it has none. */
    public static String buildUrl(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        return url;
    }

    /** Appends key/value pairs (values URL-encoded) to the url's query. */
    public static String appendQueryForUrl(String url, String... keyValues) {
        if (url == null || keyValues == null || keyValues.length < 2) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        boolean hasQuery = url.indexOf('?') >= 0;
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i] == null) {
                continue;
            }
            char last = sb.charAt(sb.length() - 1);
            if (!hasQuery) {
                sb.append('?');
                hasQuery = true;
            } else if (last != '?' && last != '&') {
                sb.append('&');
            }
            sb.append(keyValues[i]).append('=').append(encode(keyValues[i + 1]));
        }
        return sb.toString();
    }

    /** The url with its query parameters sorted by name, so equal urls compare equal. */
    public static String reorderUriParameters(String url) {
        if (url == null) {
            return null;
        }
        int q = url.indexOf('?');
        if (q < 0) {
            return url;
        }
        int hash = url.indexOf('#', q);
        String query = hash < 0 ? url.substring(q + 1) : url.substring(q + 1, hash);
        List<String> params = new ArrayList<>();
        for (String p : query.split("&")) {
            if (p.length() > 0) {
                params.add(p);
            }
        }
        Collections.sort(params);
        StringBuilder sb = new StringBuilder(url.substring(0, q));
        for (int i = 0; i < params.size(); i++) {
            sb.append(i == 0 ? '?' : '&').append(params.get(i));
        }
        if (hash >= 0) {
            sb.append(url.substring(hash));
        }
        return sb.toString();
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
