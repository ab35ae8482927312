// Stands in for the maker's EPUB reader library (com.iflytek.epub), written from the app's calls.
package com.iflytek.epub.reader.xhtml.model;

import java.util.ArrayList;
import java.util.List;

public class HMParagraph {

    public final List<HMParagraphElement> elements = new ArrayList<>();
}
