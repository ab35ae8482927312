/*
 * Flattens paragraphs into one element list with a line-break text element after each paragraph,
 * then joins the text elements into one string. toElements runs first, and toPlainText reads only
 * the plain-text elements from its result.
 */
package com.alnedex.hmreader.app.biz.converter.paragraph;

import com.iflytek.epub.reader.xhtml.model.HMParagraph;
import com.iflytek.epub.reader.xhtml.model.HMParagraphElement;
import com.iflytek.epub.reader.xhtml.model.HMPlainTextElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns an EPUB spine item's paragraphs into the plain text the player speaks. Each paragraph ends
 * with one line break, so offsets in that text are the ones the page cutter uses.
 */
public class ParagraphConverter {

    public static List<HMParagraphElement> toElements(List<HMParagraph> paragraphs) {
        List<HMParagraphElement> elements = new ArrayList<>();
        // A null list gives an empty list rather than failing. An empty list also gives an empty
        // list, with no breaks.
        if (paragraphs == null) {
            return elements;
        }
        for (HMParagraph paragraph : paragraphs) {
            elements.addAll(paragraph.elements);
            // The break goes where the paragraph's last element ends: offset 40 with length 12
            // gives 52. An empty paragraph still gets a break, at offset 0.
            int end = 0;
            if (!paragraph.elements.isEmpty()) {
                HMParagraphElement last = paragraph.elements.get(paragraph.elements.size() - 1);
                end = last.offset + last.length();
            }
            HMPlainTextElement lineBreak = new HMPlainTextElement("\n");
            lineBreak.offset = end;
            elements.add(lineBreak);
        }
        return elements;
    }

    public static String toPlainText(List<HMParagraphElement> elements) {
        StringBuilder sb = new StringBuilder();
        if (elements != null) {
            for (HMParagraphElement element : elements) {
                // Elements of any other kind add nothing to the text.
                if (element instanceof HMPlainTextElement) {
                    sb.append(((HMPlainTextElement) element).getText());
                }
            }
        }
        return sb.toString();
    }
}
