// Stands in for the maker's EPUB reader library (com.iflytek.epub), written from the app's calls.
package com.iflytek.epub.reader.xhtml.model;

/**
 * A link in the text: the target file (mLink) and the anchor id in it (mId, may be blank).
 */
public class HMLink {

    public HMHyperlink mLink;
    public String mId;
}
