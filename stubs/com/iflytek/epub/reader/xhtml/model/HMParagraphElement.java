// Stands in for the maker's EPUB reader library (com.iflytek.epub), written from the app's calls.
package com.iflytek.epub.reader.xhtml.model;

/**
 * A piece of a paragraph. offset is where it starts in the spine item's plain text (text elements
 * count their characters, every paragraph ends with one line break); mId is an anchor id placed on it.
 */
public abstract class HMParagraphElement {

    public int offset;
    public String mId;

    public int length() {
        return 0;
    }
}
