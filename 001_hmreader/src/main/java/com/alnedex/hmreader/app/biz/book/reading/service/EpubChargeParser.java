/*
 * Reads the charge info, the chapter and the chapter number from a purchase broadcast by fixed
 * extra keys. Each reader accepts a null intent. A missing extra, or one of another type, gives
 * null because instanceof is false for null; a missing number gives -1.
 */
package com.alnedex.hmreader.app.biz.book.reading.service;

import android.content.Intent;

import com.alnedex.hmreader.app.bean.IChapter;
import com.alnedex.hmreader.app.biz.user.domain.EpubChargeInfo;

import java.io.Serializable;

/**
 * 读取“需要购买”广播里的收费信息：EPUB 的价格信息，或文字书要买的章节及其序号。
 */
public class EpubChargeParser {
    public static final String KEY_CHARGE_INFO = "pay.charge.info";
    public static final String KEY_CHAPTER = "pay.chapter";
    public static final String KEY_CHAPTER_INDEX = "pay.chapter.index";

    public static EpubChargeInfo parseChargeInfo(Intent intent) {
        Serializable info = intent == null ? null : intent.getSerializableExtra(KEY_CHARGE_INFO);
        return info instanceof EpubChargeInfo ? (EpubChargeInfo) info : null;
    }

    public static IChapter parseChapter(Intent intent) {
        Serializable chapter = intent == null ? null : intent.getSerializableExtra(KEY_CHAPTER);
        return chapter instanceof IChapter ? (IChapter) chapter : null;
    }

    /** 1-based; -1 when absent. */
    public static int parseChapterIndex(Intent intent) {
        return intent == null ? -1 : intent.getIntExtra(KEY_CHAPTER_INDEX, -1);
    }
}
