// Stands in for the maker's EPUB reader library (com.iflytek.epub), written from the app's calls.
package com.iflytek.epub.reader.xhtml.model;

/**
 * Where a link goes: mHref is the full path of the target file inside the book.
 */
public class HMHyperlink {

    public boolean mIsTheSameFile;
    public String mHref;
}
