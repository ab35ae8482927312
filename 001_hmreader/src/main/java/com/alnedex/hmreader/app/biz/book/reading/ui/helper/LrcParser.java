/*
 * Splits text into subtitle lines, each carrying its character range and chapter index.
 * parseChapter builds each chapter's text from its name and content and wraps it at LINE_CHARS
 * through parseText. parseText cuts the text at newlines and then slices each paragraph into
 * fixed-width pieces.
 */
package com.alnedex.hmreader.app.biz.book.reading.ui.helper;

import com.iflytek.lab.util.NumberUtils;
import com.alnedex.hmreader.app.bean.IChapter;
import com.alnedex.hmreader.app.biz.book.reading.bean.HMTextStreamLineWrapper;
import com.alnedex.hmreader.text.TextLine;

import java.util.ArrayList;
import java.util.List;

/**
 * 把朗读的文字切成字幕行：按换行分段，长段再按每行字数折行。行的起止位置与播放器的朗读位置一致。
 */
public class LrcParser {
    /**
     * The wrap width used by parseChapter. An 80-character paragraph becomes lines of 36, 36 and 8
     * characters.
     */
    private static final int LINE_CHARS = 36;

    /** Lines of each chapter's spoken text (name, a line break, then the content). */
    public static List<HMTextStreamLineWrapper> parseChapter(List<IChapter> chapters) {
        List<HMTextStreamLineWrapper> result = new ArrayList<>();
        if (chapters == null) {
            return result;
        }
        for (IChapter chapter : chapters) {
            String name = chapter.getChapterInfo() == null ? null : chapter.getChapterInfo().getName();
            String content = chapter.getContent() == null ? "" : chapter.getContent();
            // The name and a newline are prepended only when the name is not blank. In that case
            // line offsets count from the start of the name rather than the content.
            String text = name == null || name.trim().isEmpty() ? content : name + "\n" + content;
            // -1 marks a chapter that has no info or whose index does not parse.
            int chapterIndex = chapter.getChapterInfo() == null ? -1 : NumberUtils.parseInt(chapter.getChapterInfo().getChapterIndex(), -1);
            // Offsets restart at 0 for every chapter, so lines from different chapters are told
            // apart only by chapterIndex.
            result.addAll(parseText(chapterIndex, text, LINE_CHARS));
        }
        return result;
    }

    public static List<HMTextStreamLineWrapper> parseText(int chapterIndex, String text, int lineChars) {
        List<HMTextStreamLineWrapper> lines = new ArrayList<>();
        if (text == null) {
            return lines;
        }
        int start = 0;
        while (start < text.length()) {
            int paragraphEnd = text.indexOf('\n', start);
            if (paragraphEnd < 0) {
                paragraphEnd = text.length();
            }
            // lineChars must be positive, because 0 would never advance lineStart. Line bounds are
            // the untrimmed range, so trimming changes only the text, and a whitespace-only piece
            // is dropped while its range stays unused.
            for (int lineStart = start; lineStart < paragraphEnd; lineStart += lineChars) {
                int lineEnd = Math.min(lineStart + lineChars, paragraphEnd);
                String line = text.substring(lineStart, lineEnd).trim();
                if (!line.isEmpty()) {
                    lines.add(new HMTextStreamLineWrapper(new TextLine(lineStart, lineEnd, line), chapterIndex));
                }
            }
            // Moves past the newline. A trailing newline ends the loop, and consecutive newlines
            // form empty paragraphs that add no lines.
            start = paragraphEnd + 1;
        }
        return lines;
    }
}
