/*
 * Splits a plain-text book into chapters as character ranges over its decoded text. The whole file
 * is read into memory and decoded (strict UTF-8, else GBK, BOM removed), and then scanned for
 * heading lines. Each heading starts a chapter whose text runs from the end of that heading to the
 * start of the next, with optional preface text before the first one. Without headings, the text
 * is cut into numbered fixed-size parts. The Items double as ChapterLoader ranges, so their
 * offsets must count characters of the same decoded string.
 */
package com.alnedex.hmreader.app.biz.book.catalog2.repository;

import com.alnedex.hmreader.app.bean.ICatalog;
import com.alnedex.hmreader.app.bean.ICatalogItem;
import com.alnedex.hmreader.app.biz.converter.bookview.epub.ChapterLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The chapters of a local TXT file, found by their headings ("第十二章 …"); a file without
 * headings is cut into parts of about 5000 characters. Offsets are in the decoded text (UTF-8
 * when valid, else GBK, without BOM), as ChapterLoader reads it.
 */
public class LocalTextCatalog implements ICatalog<LocalTextCatalog.Item> {

    private static final Pattern HEADING = Pattern.compile(
            "(?m)^[ \\t\\u3000]*(第[0-9０-９零〇一二三四五六七八九十百千万两]+[章节回卷集部篇].{0,30}|序章.{0,30}|楔子.{0,30})[ \\t\\u3000]*$");
    private static final int PART_LENGTH = 5000;

    public final List<Item> chapters = new ArrayList<>();

    public static LocalTextCatalog read(String path) throws IOException {
        // Decoding happens before matching, so every offset below counts characters, not bytes.
        String text = decode(readBytes(new File(path)));
        LocalTextCatalog catalog = new LocalTextCatalog();
        Matcher m = HEADING.matcher(text);
        List<Integer> starts = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<Integer> bodies = new ArrayList<>();
        while (m.find()) {
            starts.add(m.start());
            bodies.add(m.end()); // the heading is the chapter's title, not part of its text
            // The greedy .{0,30} can swallow trailing spaces into group 1, so the name is trimmed.
            names.add(m.group(1).trim());
        }
        if (starts.isEmpty()) {
            // Example: 12000 characters give 第1节 [0, 5000), 第2节 [5000, 10000) and 第3节 [10000,
            // 12000). An empty file gives no chapters.
            for (int start = 0, n = 1; start < text.length(); start += PART_LENGTH, n++) {
                catalog.chapters.add(new Item(n, "第" + n + "节", start, Math.min(text.length(), start + PART_LENGTH)));
            }
        } else {
            // Text before the first heading becomes a preface only if it is non-blank;
            // whitespace-only text before it is dropped.
            if (starts.get(0) > 0 && text.substring(0, starts.get(0)).trim().length() > 0) {
                // text before the first heading is a preface of its own
                catalog.chapters.add(new Item(1, "前言", 0, starts.get(0)));
            }
            for (int i = 0; i < starts.size(); i++) {
                // A chapter ends where the next heading starts (the last one at the end of the
                // text), so ranges never overlap and the heading lines fall between them.
                int end = i + 1 < starts.size() ? starts.get(i + 1) : text.length();
                // Numbering continues from the list size, so with a preface the first heading
                // becomes chapter 2.
                catalog.chapters.add(new Item(catalog.chapters.size() + 1, names.get(i), bodies.get(i), end));
            }
        }
        return catalog;
    }

    private static String decode(byte[] bytes) throws IOException {
        String text;
        try {
            // REPORT makes the decoder throw on malformed bytes instead of substituting them,
            // which is what triggers the GBK fallback.
            text = Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            text = new String(bytes, "GBK");
        }
        // The BOM is removed after decoding, so offset 0 is the first real character.
        return text.startsWith("\ufeff") ? text.substring(1) : text;
    }

    private static byte[] readBytes(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of file; it cannot return 0 here, because the buffer is not
            // empty.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Override
    public List<Item> getCatalog() {
        return chapters;
    }

    @Override
    public int size() {
        return chapters.size();
    }

    @Override
    public Item get(int index) {
        // Out-of-range indexes give null rather than an exception.
        return index < 0 || index >= chapters.size() ? null : chapters.get(index);
    }

    /**
     * A chapter: its 1-based index, name and character range.
     */
    public static class Item implements ICatalogItem, ChapterLoader.TextRange {
        /**
         * index is 1-based and also serves as the chapter id; start and end bound the chapter's
         * text in the decoded string.
         */
        private final int index;
        private final String name;
        private final int start;
        private final int end;

        public Item(int index, String name, int start, int end) {
            this.index = index;
            this.name = name;
            this.start = start;
            this.end = end;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getChapterIndex() {
            return String.valueOf(index);
        }

        @Override
        public int getChapterIndex(int defaultValue) {
            // defaultValue is ignored, because the index is always known.
            return index;
        }

        @Override
        public int getChapterId() {
            return index;
        }

        @Override
        public int getStart() {
            return start;
        }

        @Override
        public int getEnd() {
            return end;
        }
    }
}
