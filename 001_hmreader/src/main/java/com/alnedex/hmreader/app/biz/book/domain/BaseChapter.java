/*
 * Holds a chapter's id and text and, once breakStreamPages has run with a page size, its
 * TextStream of pages plus its title split into lines. Page lookups all go through that stream and
 * fall back to 0 or null until it exists. setContent drops the stream, so new text must be paged
 * again. getSentenceByOffset works on the raw content alone.
 */
package com.alnedex.hmreader.app.biz.book.domain;

import com.alnedex.hmreader.app.bean.IChapter;
import com.alnedex.hmreader.text.TextPage;
import com.alnedex.hmreader.text.TextStream;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A chapter with its text, cut into pages by {@link #breakStreamPages(int, int)}. Page offsets
 * count characters of the content (the title is not counted). The pages are not kept when the
 * chapter is serialized.
 */
public abstract class BaseChapter implements IChapter, Serializable {

    protected String bookId;
    protected String content;
    private transient TextStream textStream;
    private List<String> chapterNameLines = new ArrayList<>();

    @Override
    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    @Override
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
        // Old pages would describe the previous text, so they are cleared until the next
        // breakStreamPages.
        this.textStream = null;
    }

    /**
     * Lays the title and the content out on pages of the given size.
     */
    public void breakStreamPages(int pageWidth, int pageHeight) {
        String name = getChapterInfo() == null ? null : getChapterInfo().getName();
        // The title lines are computed first because TextStream.build takes them to place the
        // title.
        chapterNameLines = TextStream.breakTitle(name, pageWidth);
        textStream = TextStream.build(content, chapterNameLines, pageWidth, pageHeight);
    }

    public TextStream getTextStream() {
        return textStream;
    }

    public List<String> getChapterNameLines() {
        return chapterNameLines;
    }

    public int getTextPagesCount() {
        return textStream == null ? 0 : textStream.pages.size();
    }

    public TextPage getTextPage(int pageIndex) {
        if (textStream == null || pageIndex < 0 || pageIndex >= textStream.pages.size()) {
            return null;
        }
        return textStream.pages.get(pageIndex);
    }

    /**
     * The page showing the given character, 0 before paging.
     */
    public int offset2TextPageIndex(int offset) {
        // A negative result from the stream is clamped to page 0.
        return textStream == null ? 0 : Math.max(0, textStream.offsetToPageIndex(offset));
    }

    /**
     * The sentence around the given character, for a bookmark's label.
     */
    public String getSentenceByOffset(int offset) {
        if (content == null || offset < 0 || offset >= content.length()) {
            return null;
        }
        String ends = "。！？!?；;\n";
        int start = offset;
        // Walks back to just after the previous terminator and forward to the next one, which is
        // kept unless it is a newline. For example, in "Hi! Go now; ok" at offset 5, start stops
        // at 3 and end stops at 10 then moves to 11, and trimming gives "Go now;".
        while (start > 0 && ends.indexOf(content.charAt(start - 1)) < 0) {
            start--;
        }
        int end = offset;
        while (end < content.length() && ends.indexOf(content.charAt(end)) < 0) {
            end++;
        }
        if (end < content.length() && content.charAt(end) != '\n') {
            end++;
        }
        String sentence = content.substring(start, end).trim();
        return sentence.length() == 0 ? null : sentence;
    }

    /**
     * The first character of the given page of the chapter, 0 when there is no such page.
     */
    public static int getPageOffset(BaseChapter chapter, int pageIndex) {
        TextPage page = chapter == null ? null : chapter.getTextPage(pageIndex);
        // Page 0 also yields 0, so a missing chapter or page cannot be told apart from the first
        // page.
        return page == null ? 0 : page.getStartOffset();
    }
}
