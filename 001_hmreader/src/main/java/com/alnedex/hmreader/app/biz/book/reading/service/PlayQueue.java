/*
 * Holds one chapter for the player. The spoken text is built as title, newline, content, and
 * next() loads the following catalog chapter as a new queue. Paid chapters stop the chain:
 * loadText() and next() return null and record the chapter number and chapter in paidNumber and
 * paidChapter. createTask(TextChapter) builds a new queue for a given chapter, starting at offset
 * 0. position is package-private state that the player sets and reads.
 */
package com.alnedex.hmreader.app.biz.book.reading.service;

import android.content.Intent;
import android.text.TextUtils;

import com.iflytek.epub.model.StreamEPubBook;
import com.iflytek.lab.util.NumberUtils;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.ICatalog;
import com.alnedex.hmreader.app.bean.ICatalogItem;
import com.alnedex.hmreader.app.bean.IChapter;
import com.alnedex.hmreader.app.biz.book.domain.TextChapter;
import com.alnedex.hmreader.app.biz.converter.bookview.epub.ChapterLoader;

/**
 * 播放队列：播放器朗读的一章文字（章节名 + 换行 + 正文），以及朗读完后接着读的下一章。
 */
public class PlayQueue {
    protected final IBook book;
    protected final ICatalog catalog;
    /**
     * Replaced by loadText() when a chapter offered for purchase has since been bought.
     */
    protected IChapter chapter;
    /**
     * Built in the constructor; it stays null when the chapter is null, and getTextLength then
     * reports 0.
     */
    protected String text;
    private int position;
    // set by next() when the chapter after this one has to be bought first, or by loadText() when
    // this one has: its number, and for a text book the chapter (without its text)
    int paidNumber;
    IChapter paidChapter;

    public PlayQueue(IBook book, ICatalog catalog, IChapter chapter) {
        this.book = book;
        this.catalog = catalog;
        this.chapter = chapter;
        if (chapter != null) {
            text = buildText(getTitle(), chapter.getContent());
        }
    }

    public IBook getBook() {
        return book;
    }

    public IChapter getChapter() {
        return chapter;
    }

    /** 1-based chapter number, -1 when unknown. */
    public int getChapterNumber() {
        // The catalog index is a string; a value that does not parse gives -1.
        return chapter == null ? -1 : NumberUtils.parseInt(chapter.getChapterInfo().getChapterIndex(), -1);
    }

    /** The chapter name spoken before the text. */
    public String getTitle() {
        return chapter == null || chapter.getChapterInfo() == null ? "" : chapter.getChapterInfo().getName();
    }

    public int getTextLength() {
        return text == null ? 0 : text.length();
    }

    /**
     * The text to speak, null when the chapter is still to buy; may block, so the player calls it
     * off the main thread.
     */
    public String loadText() throws Exception {
        if (TextChapter.isPayChapter(book, chapter)) {
            // a chapter bought after it was offered: its text comes now
            chapter = ChapterLoader.loadChapter(book, chapter.getChapterInfo());
            // Still unpaid after reloading: record it in paidNumber and paidChapter and return
            // null, so nothing is spoken.
            if (TextChapter.isPayChapter(book, chapter)) {
                paidNumber = getChapterNumber();
                paidChapter = chapter;
                return null;
            }
            // Rebuild the text from the reloaded chapter; for a chapter that was never a paid one,
            // the text from construction is returned unchanged.
            text = buildText(getTitle(), chapter.getContent());
        }
        return text;
    }

    /** The queue of the chapter after this one, or null at the end or before a chapter to buy; may block. */
    public PlayQueue next() throws Exception {
        int number = getChapterNumber();
        // number is 1-based and the catalog 0-based, so catalog.get(number) is the next chapter.
        // Example: with 10 chapters, chapter 3 loads get(3), the fourth chapter, while chapter 10
        // fails number >= size and returns null.
        if (catalog == null || number < 1 || number >= catalog.size()) {
            return null;
        }
        IChapter nextChapter = ChapterLoader.loadChapter(book, (ICatalogItem) catalog.get(number));
        // A following chapter that still has to be bought is recorded on this queue as number + 1,
        // not returned.
        if (TextChapter.isPayChapter(book, nextChapter)) {
            paidNumber = number + 1;
            paidChapter = nextChapter;
            return null;
        }
        return new PlayQueue(book, catalog, nextChapter);
    }

    public boolean isSameAs(PlayQueue other) {
        // The classes must match exactly, so a subclass queue and a plain queue for the same
        // chapter are never treated as the same.
        return other != null && other.getClass() == getClass() && other.book != null && book != null
                && TextUtils.equals(other.book.getBookId(), book.getBookId())
                && other.getChapterNumber() == getChapterNumber();
    }

    public PlayerService.PlayTask createTask(TextChapter paidChapter) {
        // A bought chapter starts a fresh queue at offset 0; a null chapter gives no task.
        return paidChapter == null ? null : new PlayerService.PlayTask(new PlayQueue(book, catalog, paidChapter), 0);
    }

    public PlayerService.PlayTask createTask(StreamEPubBook paidBook) {
        return null;
    }

    public PlayerService.PlayTask createTask(TtsPlaybackSource.EpubSource source) {
        return null;
    }

    int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }

    /** Describes the chapter in the player's broadcasts. */
    void putExtras(Intent intent) {
        if (book != null) {
            intent.putExtra("book.type", book.getType());
            intent.putExtra("book.id", book.getBookId());
        }
        // -1 when the chapter number is unknown.
        intent.putExtra("text.chapter.index", getChapterNumber());
        if (chapter != null && chapter.getChapterInfo() != null) {
            intent.putExtra("text.chapter.id", String.valueOf(chapter.getChapterInfo().getChapterId()));
        }
        intent.putExtra("key.title.length", PlaybackOffsetHelper.toChapterOffset(0, getTitle()));
    }

    static String buildText(String title, String content) {
        String body = content == null ? "" : content;
        // Example: title "Ch1" and content "abc" give "Ch1\nabc", of length 7. A blank title gives
        // the content alone, and null content counts as empty.
        return StringUtils.isBlank(title) ? body : title + "\n" + body;
    }
}
