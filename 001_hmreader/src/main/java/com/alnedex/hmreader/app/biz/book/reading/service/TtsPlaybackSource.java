/*
 * Supplies the player with the plain text of one EPUB spine at a time and builds the next spine's
 * queue when one is finished. A queue either reuses the book copy the reader registered through
 * attachBook, already prepared, or opens its own copy. loadText prepares that copy once, on the
 * calling thread. When the file lacks a spine, loadText or next returns null and sets paidNumber
 * to that spine's 1-based number, which PlayerService turns into a purchase request. The
 * createTask methods then build a queue over the purchased book.
 */
package com.alnedex.hmreader.app.biz.book.reading.service;

import android.content.Intent;

import com.iflytek.epub.model.EPubDTO;
import com.iflytek.epub.model.StreamEPubBook;
import com.iflytek.epub.reader.xhtml.model.HMParagraph;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.LocalBook;
import com.alnedex.hmreader.app.biz.converter.paragraph.ParagraphConverter;
import com.alnedex.hmreader.common.epub.EPubBookFactory;
import com.alnedex.hmreader.common.storage.AudioStorage;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * EPUB 播放队列：朗读一个 spine 的纯文字，读完接着读下一个 spine。
 */
public class TtsPlaybackSource extends PlayQueue {
    // EPUB books already opened by the reader, by book id
    private static final Map<String, StreamEPubBook> openBooks = new HashMap<>();

    private final StreamEPubBook epubBook;
    private final int spineIndex;
    /**
     * False until the book's prepare has run. loadText runs it once and blocks for its first
     * result.
     */
    private boolean prepared;

    /** A paid spine to play after a purchase. */
    public static class EpubSource {
        final StreamEPubBook book;
        final int spineIndex;

        public EpubSource(StreamEPubBook book, int spineIndex) {
            this.book = book;
            this.spineIndex = spineIndex;
        }
    }

    TtsPlaybackSource(IBook book, StreamEPubBook epubBook, int spineIndex, boolean prepared) {
        super(book, null, null);
        this.epubBook = epubBook;
        this.spineIndex = spineIndex;
        this.prepared = prepared;
    }

    /** Queue for one spine of the book, using the copy the reader opened when there is one. */
    static TtsPlaybackSource create(IBook book, int spineIndex) {
        StreamEPubBook epubBook;
        // The map is shared across threads, so every access locks it.
        synchronized (openBooks) {
            epubBook = openBooks.get(book.getBookId());
        }
        if (epubBook != null) {
            return new TtsPlaybackSource(book, epubBook, spineIndex, true);
        }
        // Local books open from their path with status 2. Others use the full downloaded file when
        // it exists (status 2) and fall back to the trial file (status 1).
        if (book instanceof LocalBook) {
            epubBook = EPubBookFactory.create(((LocalBook) book).getPath());
            epubBook.setBookStatus(2);
        } else {
            File file = AudioStorage.getBookFile(true, book.getBookId());
            boolean full = file.exists();
            if (!full) {
                file = AudioStorage.getBookFile(false, book.getBookId());
            }
            epubBook = EPubBookFactory.create((Book) book, file.getAbsolutePath(), full);
            epubBook.setBookStatus(full ? 2 : 1);
        }
        return new TtsPlaybackSource(book, epubBook, spineIndex, false);
    }

    public static boolean isSource(PlayQueue queue) {
        return queue instanceof TtsPlaybackSource;
    }

    /** Remembers the reader's opened copy of the book, so playback reads the same file. */
    public static void attachBook(IBook book, StreamEPubBook epubBook) {
        if (book != null && epubBook != null) {
            synchronized (openBooks) {
                openBooks.put(book.getBookId(), epubBook);
            }
        }
    }

    /** 0-based spine index. */
    public int getChapterIndex() {
        return spineIndex;
    }

    /** Where playback is in the spine's text. */
    public int getStartOffset() {
        return getPosition();
    }

    @Override
    public int getChapterNumber() {
        return spineIndex + 1;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String loadText() throws Exception {
        if (text == null) {
            if (!prepared) {
                // blockingFirst waits on the caller's thread; PlayerService calls loadText from a
                // background task.
                epubBook.prepare().blockingFirst();
                prepared = true;
            }
            // Only indexes inside the spine list are checked. A missing file means the trial file
            // left this spine out. Example: spineIndex 4 gives paidNumber 5.
            if (spineIndex < epubBook.getSpineCount() && !epubBook.isSpineFileExists(spineIndex)) {
                // the trial file leaves this paid spine out: it is offered for purchase
                paidNumber = spineIndex + 1;
                return null;
            }
            EPubDTO<List<HMParagraph>> dto = epubBook.parseSpineContent(spineIndex).blockingFirst();
            String content = dto.success() ? ParagraphConverter.toPlainText(ParagraphConverter.toElements(dto.data)) : null;
            // A failed parse becomes an empty text, which is cached like real text and not
            // retried.
            text = content == null ? "" : content;
        }
        return text;
    }

    @Override
    public PlayQueue next() throws Exception {
        // Example: after spine 4, a missing spine 5 sets paidNumber to 6 and returns null. After
        // the last spine the result is null and paidNumber is left unchanged.
        if (spineIndex + 1 < epubBook.getSpineCount() && !epubBook.isSpineFileExists(spineIndex + 1)) {
            // the trial file leaves the paid part out
            paidNumber = spineIndex + 2;
            return null;
        }
        // The next queue shares this book object and counts as prepared.
        return spineIndex + 1 < epubBook.getSpineCount() ? new TtsPlaybackSource(book, epubBook, spineIndex + 1, true) : null;
    }

    @Override
    public boolean isSameAs(PlayQueue other) {
        // Besides the base check, both queues must read the very same book object.
        return super.isSameAs(other) && ((TtsPlaybackSource) other).epubBook == epubBook;
    }

    @Override
    public PlayerService.PlayTask createTask(StreamEPubBook paidBook) {
        // After a purchase of this spine, the new queue reads the bought book from the current
        // position, which the player keeps up to date through setPosition.
        return paidBook == null ? null : new PlayerService.PlayTask(new TtsPlaybackSource(book, paidBook, spineIndex, false), getPosition());
    }

    @Override
    public PlayerService.PlayTask createTask(EpubSource source) {
        // Plays the given spine of the purchased book from its start.
        return source == null ? null : new PlayerService.PlayTask(new TtsPlaybackSource(book, source.book, source.spineIndex, false), 0);
    }

    @Override
    void putExtras(Intent intent) {
        super.putExtras(intent);
        // Adds the 0-based spine index to every chapter and sentence broadcast.
        intent.putExtra("spine.index", spineIndex);
    }
}
