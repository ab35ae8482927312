/*
 * Adapts the grep base to an EPUB book: the chapter count is the spine count, and a chapter's text
 * is the plain text of its parsed paragraphs, with no title length added.
 */
package com.alnedex.hmreader.app.biz.book.reading.grep;

import com.iflytek.epub.model.EPubDTO;
import com.iflytek.epub.model.StreamEPubBook;
import com.iflytek.epub.reader.xhtml.model.HMParagraph;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.converter.paragraph.ParagraphConverter;

import java.util.List;

/**
 * EPUB 书内查找：每个 spine 是一章，文字为其段落的纯文本。
 */
public class TextGrepPresenterImpl extends TextGrepPresenter {
    private final StreamEPubBook epubBook;

    public TextGrepPresenterImpl(IBook book, StreamEPubBook epubBook, int chapterIndex) {
        super(book);
        this.epubBook = epubBook;
    }

    @Override
    protected int getChapterCount() {
        return epubBook.getSpineCount();
    }

    @Override
    protected String loadChapterText(int chapterIndex) throws Exception {
        // Chapters are 1-based and spines 0-based, hence the minus one. blockingFirst waits for
        // the parse on the search worker thread, and a failed parse yields an empty text with no
        // hits.
        EPubDTO<List<HMParagraph>> dto = epubBook.parseSpineContent(chapterIndex - 1).blockingFirst();
        return dto.success() ? ParagraphConverter.toPlainText(ParagraphConverter.toElements(dto.data)) : "";
    }
}
