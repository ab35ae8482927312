// Stands in for the maker's EPUB reader library (com.iflytek.epub), written from the app's calls.
package com.iflytek.epub.reader.xhtml.model;

public class HMPlainTextElement extends HMParagraphElement {

    private final String text;
    public HMLink link;

    public HMPlainTextElement(String text) {
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }

    @Override
    public int length() {
        return text.length();
    }
}
