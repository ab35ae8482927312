/*
 * Static entry points to the purchase screen, all of which funnel into the first launch overload.
 * That overload derives a numeric chapter id and opens BuyActivity. The other overloads pass null
 * for the charge info (text chapters and reader pay pages) or for the chapter (EPUB charges).
 */
package com.alnedex.hmreader.app.biz.book.reading.ui.buy;

import android.os.Bundle;

import com.iflytek.lab.util.NumberUtils;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.biz.book.domain.TextChapter;
import com.alnedex.hmreader.app.biz.converter.bookview.model.ChapterRenderer;
import com.alnedex.hmreader.app.biz.user.domain.EpubChargeInfo;
import com.alnedex.hmreader.app.biz.user.pay.callback.PayResultListener;
import com.alnedex.hmreader.app.biz.user.pay.ui.BuyActivity;

/**
 * 打开购买页：文字书买一章，EPUB 买收费部分。结果交给 listener。
 */
public class BookBuyLauncher {

    public static void launch(HMBaseActivity activity, Book book, TextChapter chapter, EpubChargeInfo chargeInfo,
                              PayResultListener listener, Bundle logBundle) {
        // The id is parsed from its string form and becomes 0 when it is not a plain integer. It
        // is also 0 when there is no chapter, which is the EPUB case.
        int chapterId = chapter == null ? 0 : NumberUtils.parseInt(String.valueOf(chapter.chapterId), 0);
        BuyActivity.launch(activity, book, chapter, chapterId, chargeInfo, listener, logBundle);
    }

    public static void launch(HMBaseActivity activity, Book book, TextChapter chapter, PayResultListener listener, Bundle logBundle) {
        launch(activity, book, chapter, null, listener, logBundle);
    }

    public static void launch(HMBaseActivity activity, Book book, EpubChargeInfo chargeInfo, PayResultListener listener, Bundle logBundle) {
        launch(activity, book, null, chargeInfo, listener, logBundle);
    }

    /** The chapter a pay page of the reader stands for. */
    public static void launch(HMBaseActivity activity, Book book, ChapterRenderer renderer, PayResultListener listener, Bundle logBundle) {
        // renderer is dereferenced directly, so it must not be null. If it returns a null chapter,
        // the first overload sets chapterId to 0.
        launch(activity, book, renderer.getChapter(), null, listener, logBundle);
    }
}
