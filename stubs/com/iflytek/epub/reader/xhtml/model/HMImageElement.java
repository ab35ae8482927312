// Stands in for the maker's EPUB reader library (com.iflytek.epub), written from the app's calls.
package com.iflytek.epub.reader.xhtml.model;

/**
 * An image; src is the full path of the picture inside the book file.
 */
public class HMImageElement extends HMParagraphElement {

    public final String src;

    public HMImageElement(String src) {
        this.src = src;
    }
}
