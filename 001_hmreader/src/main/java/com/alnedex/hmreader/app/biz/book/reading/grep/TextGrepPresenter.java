/*
 * Runs keyword searches over chapter texts on a background executor and reports results in two
 * ways. search() gives a capped list of hits to a SearchListener. findNext and findPrevious walk
 * chapter by chapter from a position and report the nearest hit to the TextGrepCallback.
 * Subclasses supply the chapter count and text, and getText caches each chapter's text in one map
 * shared by all these paths and by getResultRanges. Every offset is therefore a position in the
 * same title-plus-content string. release() stops running loops and empties the cache, while
 * detachView() only drops the callback.
 */
package com.alnedex.hmreader.app.biz.book.reading.grep;

import android.text.TextUtils;

import com.iflytek.epub.bean.IntTriple;
import com.iflytek.lab.bean.Range;
import com.iflytek.lab.handler.Dispatch;
import com.iflytek.lab.util.CommonExecutor;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.book.reading.grep.callback.TextGrepCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 书内全文查找：在各章文字（章节名 + 正文）中找关键词，给出命中列表、上一个/下一个命中及每章的高亮区间。
 * 章节序号从 1 开始；子类负责取章节数和章节文字。
 */
public abstract class TextGrepPresenter {
    /** 一次查找最多列出的命中数 */
    public static final int MAX_MATCHES = 200;

    protected final IBook book;
    private TextGrepCallback callback;
    /**
     * Volatile because worker threads read it; find() copies it once, so a later search() cannot
     * change the word partway through a walk.
     */
    private volatile String keyword;
    /**
     * Checked by every worker loop and completion handler, so a release stops further chapter
     * loads and suppresses callbacks.
     */
    private volatile boolean released;
    /**
     * Maps chapter index to loaded text. It is a concurrent map because worker tasks fill it while
     * getResultRanges reads it; it cannot hold null, so getText stores empty strings instead.
     */
    private final Map<Integer, String> texts = new ConcurrentHashMap<>();

    /** One hit: chapter, range in the chapter's text, and the text around it. */
    public static class Match {
        public final int chapterIndex;
        /**
         * start and end form a half-open range in the chapter's cached text, with the title
         * included.
         */
        public final int start;
        public final int end;
        public final String snippet;

        Match(int chapterIndex, int start, int end, String snippet) {
            this.chapterIndex = chapterIndex;
            this.start = start;
            this.end = end;
            this.snippet = snippet;
        }

        public IntTriple toTriple() {
            return new IntTriple(chapterIndex, start, end);
        }
    }

    public interface SearchListener {
        void onSearchDone(List<Match> matches);

        void onSearchFailed();
    }

    protected TextGrepPresenter(IBook book) {
        this.book = book;
    }

    /** Number of chapters; -1 when only the chapter the search starts in can be searched. */
    protected abstract int getChapterCount();

    /** Chapter name followed by its content; may block. */
    protected abstract String loadChapterText(int chapterIndex) throws Exception;

    /** Length of the chapter name at the start of its text, to map page offsets onto it. */
    protected int getTitleLength(int chapterIndex) {
        // 0 means page offsets already count from the start of the cached text.
        return 0;
    }

    public void setCallback(TextGrepCallback callback) {
        this.callback = callback;
    }

    /**
     * False when either book is null; otherwise only the book ids are compared.
     */
    public boolean isSameBook(IBook other) {
        return book != null && other != null && TextUtils.equals(book.getBookId(), other.getBookId());
    }

    public void detachView() {
        callback = null;
    }

    /**
     * released is never reset, so after this, later searches and finds end early and report
     * nothing.
     */
    public void release() {
        released = true;
        texts.clear();
    }

    public IBook getBook() {
        return book;
    }

    public String getKeyword() {
        return keyword;
    }

    /** Finds every hit of keyword, from the first chapter on, up to MAX_MATCHES. */
    public void search(final String keyword, final int currentChapter, final SearchListener listener) {
        // Stored before the worker starts, so getResultRanges and find use this word from now on.
        this.keyword = keyword;
        CommonExecutor.execute(new CommonExecutor.ReturnTask<List<Match>>() {
            @Override
            public List<Match> run() throws Exception {
                List<Match> matches = new ArrayList<>();
                int count = getChapterCount();
                // A negative count limits the search to currentChapter; otherwise chapters are
                // scanned in order from 1, so hits come out sorted by chapter and then by offset.
                int first = count < 0 ? currentChapter : 1;
                int last = count < 0 ? currentChapter : count;
                for (int chapter = first; chapter <= last && matches.size() < MAX_MATCHES && !released; chapter++) {
                    String text = getText(chapter);
                    // Resuming at at + 1 counts overlapping hits: keyword "aa" in "aaaa" gives
                    // hits at 0, 1 and 2.
                    for (int at = text.indexOf(keyword); at >= 0 && matches.size() < MAX_MATCHES; at = text.indexOf(keyword, at + 1)) {
                        matches.add(new Match(chapter, at, at + keyword.length(), snippet(text, at, keyword.length())));
                    }
                }
                return matches;
            }
        }, new CommonExecutor.OnExecuteCompleteListener2<List<Match>>() {
            @Override
            public void onExecuteComplete(boolean success, List<Match> result, Throwable throwable) {
                // Results are dropped once released. A chapter that throws while loading fails the
                // whole search through onSearchFailed, discarding the hits already found.
                if (released || listener == null) {
                    return;
                }
                if (success) {
                    listener.onSearchDone(result);
                } else {
                    listener.onSearchFailed();
                }
            }
        });
    }

    /** The first hit after startOffset (a position in the chapter's content). */
    public void findNext(int chapterIndex, int startOffset) {
        find(true, chapterIndex, startOffset);
    }

    /** The last hit before startOffset. */
    public void findPrevious(int chapterIndex, int startOffset) {
        find(false, chapterIndex, startOffset);
    }

    /** Hits in one chapter, for highlighting; null before a search. */
    public ArrayList<Range> getResultRanges(int chapterIndex) {
        // Only chapters already loaded by search or find have cached text, so any other chapter
        // returns null. An empty keyword also returns null, since it would match at every
        // position.
        String text = texts.get(chapterIndex);
        if (StringUtils.isEmpty(keyword) || text == null) {
            return null;
        }
        ArrayList<Range> ranges = new ArrayList<>();
        // Ranges use the cached text's coordinates, which start with the chapter name.
        for (int at = text.indexOf(keyword); at >= 0; at = text.indexOf(keyword, at + 1)) {
            ranges.add(new Range(at, at + keyword.length()));
        }
        return ranges;
    }

    private void find(final boolean next, final int chapterIndex, final int startOffset) {
        // Snapshot of the keyword, so the hit length and the word passed to the UI match the
        // search that started this walk.
        final String word = keyword;
        if (StringUtils.isEmpty(word)) {
            return;
        }
        CommonExecutor.execute(new CommonExecutor.ReturnTask<IntTriple>() {
            @Override
            public IntTriple run() throws Exception {
                int count = getChapterCount();
                int first = count < 0 ? chapterIndex : 1;
                int last = count < 0 ? chapterIndex : count;
                // Starts at chapterIndex and steps forward or backward. first and last stop the
                // walk at the book's edges, or after the single chapter when the count is
                // negative. A count of 0 runs no iteration and ends in onNoMore.
                for (int chapter = chapterIndex; chapter >= first && chapter <= last && !released; chapter += next ? 1 : -1) {
                    String text = getText(chapter);
                    // Posted before the text is searched, so the UI hears about every chapter the
                    // walk passes, including chapters with no hit; the last argument marks the
                    // starting chapter.
                    notifyChapter(chapter, word, chapter == chapterIndex);
                    int at;
                    if (chapter == chapterIndex) {
                        // Page offsets count from the content, so adding the title length moves
                        // them into the cached text. Example: a title of length 5 and startOffset
                        // 10 give from 15. Going forward the search starts at 16, and going back
                        // it ends at 14. A hit starting at 15, the current one, is therefore
                        // skipped in both directions.
                        int from = startOffset + getTitleLength(chapter);
                        at = next ? text.indexOf(word, from + 1) : text.lastIndexOf(word, from - 1);
                    } else {
                        // Chapters after the first are searched whole: the first hit when going
                        // forward, the last when going backward.
                        at = next ? text.indexOf(word) : text.lastIndexOf(word);
                    }
                    if (at >= 0) {
                        return new IntTriple(chapter, at, at + word.length());
                    }
                }
                return null;
            }
        }, new CommonExecutor.OnExecuteCompleteListener2<IntTriple>() {
            @Override
            public void onExecuteComplete(boolean success, IntTriple hit, Throwable throwable) {
                // Read once into a local, because detachView may clear the field between the check
                // and the call.
                TextGrepCallback cb = callback;
                if (released || cb == null) {
                    return;
                }
                // !success covers exceptions from loading a chapter; a null hit means the walk
                // reached an edge without a match.
                if (!success) {
                    cb.onSearchFailed();
                } else if (hit == null) {
                    cb.onNoMore(next);
                } else {
                    cb.onPositionFound(next, hit);
                }
            }
        });
    }

    private void notifyChapter(final int chapter, final String word, final boolean first) {
        Dispatch.getInstance().postByUIThread(new Runnable() {
            @Override
            public void run() {
                TextGrepCallback cb = callback;
                if (cb != null && !released) {
                    cb.onMatchSelected(chapter, word, first);
                }
            }
        });
    }

    /**
     * Loads each chapter at most once until release clears the cache. A null from the subclass is
     * stored as an empty string, so that chapter is not reloaded and simply has no hits.
     */
    private String getText(int chapterIndex) throws Exception {
        String text = texts.get(chapterIndex);
        if (text == null) {
            text = loadChapterText(chapterIndex);
            if (text == null) {
                text = "";
            }
            texts.put(chapterIndex, text);
        }
        return text;
    }

    private static String snippet(String text, int at, int length) {
        // Keeps up to 12 characters before the hit and 24 after it, clipped to the text. Example:
        // a hit at 5 of length 2 in a 100-character text gives the substring from 0 to 31, with
        // newlines turned into spaces so the snippet stays on one line.
        int start = Math.max(0, at - 12);
        int end = Math.min(text.length(), at + length + 24);
        return text.substring(start, end).replace('\n', ' ');
    }
}
