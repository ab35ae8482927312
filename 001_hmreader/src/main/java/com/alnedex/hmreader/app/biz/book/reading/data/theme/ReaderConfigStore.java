/*
 * Process-wide singleton that builds the built-in background list on the first request and returns
 * that same list afterwards; the method is synchronized, so concurrent first calls build it only
 * once.
 */
package com.alnedex.hmreader.app.biz.book.reading.data.theme;

import com.alnedex.hmreader.app.biz.book.domain.ReadBackground;

import java.util.List;

/**
 * 阅读器可选的背景主题（第一个为默认日间主题，其中一个名为 "night"）。
 */
public class ReaderConfigStore {
    private static final ReaderConfigStore INSTANCE = new ReaderConfigStore();
    private List<ReadBackground> backgrounds;

    public static ReaderConfigStore getInstance() {
        return INSTANCE;
    }

    public synchronized List<ReadBackground> getReadBackgrounds() {
        if (backgrounds == null) {
            backgrounds = ReadBackground.builtIns();
        }
        return backgrounds;
    }
}
