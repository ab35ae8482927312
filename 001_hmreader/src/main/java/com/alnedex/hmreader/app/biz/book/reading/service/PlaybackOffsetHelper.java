/*
 * Shifts an offset in the chapter body to the same place in the spoken text, which starts with the
 * chapter name and a newline.
 */
package com.alnedex.hmreader.app.biz.book.reading.service;

import com.iflytek.lab.util.StringUtils;

/**
 * 阅读位置与朗读位置的换算：朗读的文字以章节名和一个换行开头，正文的偏移要加上这段长度。
 */
public class PlaybackOffsetHelper {

    public static int toChapterOffset(int textOffset, String chapterName) {
        // Example: offset 10 in a chapter named 第一章 (three characters) gives 10 + 3 + 1 = 14. A
        // blank name adds nothing.
        return StringUtils.isBlank(chapterName) ? textOffset : textOffset + chapterName.length() + 1;
    }
}
