// Stands in for the maker's EPUB reader library (com.iflytek.epub), written from the app's calls.
package com.iflytek.epub.model;

/**
 * Result code of a book operation; 0 is success.
 */
public class EPubError {

    public static final int NO_FILE = 1;
    public static final int BAD_FORMAT = 2;

    public final int code;

    private EPubError(int code) {
        this.code = code;
    }

    public static EPubError ok() {
        return new EPubError(0);
    }

    public static EPubError error(int code) {
        return new EPubError(code);
    }

    public boolean success() {
        return code == 0;
    }
}
