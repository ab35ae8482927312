/*
 * Builds flat string maps describing reader activity and sends them as statistics events: entering
 * and leaving the reading page, chapter changes, shelf and chapter tips, ad lifecycle steps, and
 * menu and setting clicks. Most report methods start the map with the book path and putBookInfo,
 * add event-specific fields, and send it through the inherited onEvent; the enter-page and
 * new-chapter reports instead run on CommonExecutor and send through StatReporter.report.
 * reportEnterReadPage writes a start timestamp to preferences under "stat_start_read" and
 * reportLeaveReadPage reads it back, so the two must be called in that order for a meaningful
 * duration. Private helpers turn flip mode, background name and entry source into numeric string
 * codes, falling back to "0" for unknown input.
 */
package com.alnedex.hmreader.app.biz.book.readstat;

import android.os.Bundle;

import com.iflytek.lab.util.CommonExecutor;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.NumberUtils;
import com.iflytek.lab.util.PreferenceUtils;
import com.alnedex.hmreader.app.base.stat.BaseStatApi;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.BookSrcInfo;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.LocalBook;
import com.alnedex.hmreader.app.bean.WebBook;
import com.alnedex.hmreader.app.biz.book.BookConfig;
import com.alnedex.hmreader.app.biz.book.domain.ReadBackground;
import com.alnedex.hmreader.app.biz.book.domain.TextChapter;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayerService;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookListenFragment;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.config.ReadConfig;
import com.alnedex.hmreader.app.biz.stat.StatReporter;
import com.alnedex.hmreader.common.stat.BookSrcInfoCenter;
import com.alnedex.hmreader.common.util.ExceptionHandler;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * BookReadStatAPI
 */
public class BookReadStat extends BaseStatApi {

    /**
     * Log tag for every Logging.d call in this class.
     */
    private static final String TAG = "BookReadStatAPI";

    /*******************************************************************************************
     **  阅读器统计
     ******************************************************************************************/

    /**
     * 进入阅读器页面
     */
    public static void reportEnterReadPage(final String bookPath, final IBook book, final Bundle params) {
        // The report is built on an executor thread, so ReadConfig, preferences and player state
        // are read when the task runs, not when this method is called; the arguments are captured
        // as finals.
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // A null path drops the event without logging anything.
                if (bookPath != null) {
                    try {
                        HashMap<String, String> args = new HashMap<>();
                        args.put("d_path", bookPath);
                        putBookInfo(args, book);

                        if (book instanceof Book) {
                            // For Book the chapter comes from the saved progress, not from a
                            // caller argument as in reportEnterNewChapter.
                            int textChapterId = book.getProgress().getLastReadChapterIndex();
                            args.put("i_txtchapterid", String.valueOf(textChapterId));
                            // startChargeChapter is a string; a missing or unparsable value
                            // becomes -1, which means no chapter counts as paid. Example: "20"
                            // with last-read index 25 gives "1", index 19 gives "0".
                            int startChargeChapter = NumberUtils.parseInt(((Book) book).startChargeChapter, -1);
                            if (startChargeChapter != -1) {
                                args.put("i_ispaychapter",
                                        (textChapterId >= startChargeChapter) ? "1" : "0");
                            } else
                                args.put("i_ispaychapter", "0");

                            // A free book forces the flag back to "0", so this check has to come
                            // after the chapter comparison that it overrides.
                            if(book.isFree()){
                                args.put("i_ispaychapter", "0");
                            }
                        } else if (book instanceof WebBook) {
                            // Web books record their progress URL instead of a chapter index and
                            // are always reported as not paid.
                            args.put("d_web_url", ((WebBook) book).getProgress().getUrl());
                            args.put("i_ispaychapter", "0");
                        } else if (book instanceof LocalBook) {
                            // Local books record the last-read index and are always reported as
                            // not paid.
                            args.put("i_txtchapterid", String.valueOf(book.getProgress().getLastReadChapterIndex()));
                            args.put("i_ispaychapter", "0");
                        }

                        // Source info is derived from the launch bundle, path and book, and
                        // putSrcInfo copies its fields into args.
                        BookSrcInfo srcInfo = BookSrcInfoBuilder.buildSrcInfo(params, bookPath, book);
                        putSrcInfo(args, srcInfo);

                        // The inherited baseEnterReadPage receives args before the entry code and
                        // reader settings are added below.
                        baseEnterReadPage(params, args);

                        String fromStatCode;
                        String param_from = "from";
                        // params is dereferenced here, so a null bundle throws, lands in the catch
                        // at the end, and no event is sent.
                        String from = params.getString(param_from);
                        if (from != null) {
                            // The "from" value goes through fromToStatCode; an unknown value and a
                            // missing key both end up as "0".
                            fromStatCode = fromToStatCode(from);
                        } else {
                            fromStatCode = "0";
                        }

                        args.put("d_read_entry", fromStatCode);
                        // 判断当前是否是朗读状态下进入阅读的
                        if (fromStatCode.equals("5") || fromStatCode.equals("6")) {
                            // Codes "5" and "6" come from from_listen_back and
                            // from_listen_read_btn, so only those entries record the last listen
                            // page from BookListenFragment.
                            args.put("d_listen_lyric_state", String.valueOf(BookListenFragment.getLastPage(HMApp.getApp())));
                        }

                        // The next fields snapshot the current reader settings held in
                        // ReadConfig's static state.
                        args.put("d_font_name", ReadConfig.fontName);
                        args.put("d_font_size", String.valueOf(ReadConfig.fontSize));
                        args.put("d_font_id", ReadConfig.fontId);
                        args.put("d_bright_val", String.valueOf(ReadConfig.brightness));
                        // The flip mode is translated, so for example mode 2 is reported as "3".
                        args.put("d_turning_type", turningTypeToStatCode(ReadConfig.getFlipMode()));
                        ReadBackground readBg = ReadConfig.getReadBackground();
                        // With no read background the d_read_bg_type field is left out, rather
                        // than being sent as a default.
                        if (readBg != null) {
                            args.put("d_read_bg_type", backgroundToStatCode(readBg.getName()));
                        }

                        PlayerService player = HMApp.getPlayer();
                        // A missing player service counts as not listening.
                        args.put("i_is_listen", ((player != null && player.isPlaying()) ? "1" : "0"));

                        // The start time is written only when the steps above have not thrown;
                        // reportLeaveReadPage subtracts it from the leave time.
                        PreferenceUtils.getInstance().putLong("stat_start_read", System.currentTimeMillis());

                        // Book types 3 and 4 always report orientation "1". Every other type reads
                        // BookConfig, where 1 maps to "1" and any other value maps to "2".
                        int bookType = book.getType();
                        if (bookType == 3 || bookType == 4) {
                            args.put("d_orientation", "1");
                        } else {
                            if (BookConfig.getInstance().getOrientation() == 1)
                                args.put("d_orientation", "1");
                            else
                                args.put("d_orientation", "2");
                        }

                        // This event goes to StatReporter.report directly instead of onEvent.
                        StatReporter.report("", args);
                    } catch (Exception e) {
                        // Any exception, such as a failed cast or a null book, is passed to
                        // ExceptionHandler and the event is dropped.
                        ExceptionHandler.handle(e);
                    }

                }
            }
        });
    }

    /**
     * Maps a flip mode to its stat code by swapping 0 with 1 and 2 with 3, leaving 4 as 4. Any
     * other mode yields "0", the same code as mode 1.
     */
    private static String turningTypeToStatCode(int turningType) {
        String result;
        switch (turningType) {
            case 0:
                result = "1";
                break;
            case 1:
                result = "0";
                break;
            case 2:
                result = "3";
                break;
            case 3:
                result = "2";
                break;
            case 4:
                result = "4";
                break;
            default:
                result = "0";
                break;
        }
        return result;
    }

    /**
     * 进入新章节
     */
    public static void reportEnterNewChapter(final String bookPath, final IBook book, final int chapterId,
                                             final Bundle params, final boolean isListenChapterChanged) {
        // Checked before scheduling, so nothing is queued when either the path or the book is
        // null.
        if (bookPath == null || book == null)
            return;
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, String> args = new HashMap<>();
                    args.put("d_path", bookPath);
                    putBookInfo(args, book);

                    if (book instanceof Book) {
                        Book textBook = (Book) book;
                        // The caller's chapterId is used instead of the saved progress. Example:
                        // chapterId 9 with startChargeChapter "10" gives "0".
                        args.put("i_txtchapterid", String.valueOf(chapterId));
                        int startChargeChapter = NumberUtils.parseInt(textBook.startChargeChapter, -1);
                        if (startChargeChapter != -1) {
                            args.put("i_ispaychapter",
                                    (chapterId >= startChargeChapter) ? "1" : "0");
                        } else
                            args.put("i_ispaychapter", "0");
                    } else if (book instanceof WebBook) {
                        WebBook webBook = (WebBook) book;
                        // Web and local books get no i_ispaychapter field here unless the free
                        // check below adds "0".
                        args.put("d_web_url", webBook.getProgress().getUrl());
                    } else if (book instanceof LocalBook) {
                        args.put("i_txtchapterid", String.valueOf(chapterId));
                    }

                    // Unlike in reportEnterReadPage, the free override applies to every book type.
                    if (book.isFree()) {
                        args.put("i_ispaychapter", "0");
                    }

                    BookSrcInfo srcInfo = BookSrcInfoBuilder.buildSrcInfo(params, bookPath, book);
                    putSrcInfo(args, srcInfo);

                    // The listening flag comes from the caller, not from the player state.
                    args.put("i_is_listen", isListenChapterChanged ? "1" : "0");
                    Logging.d(TAG, "onEnterNewChapter args = " + args.toString());
                    StatReporter.report("", args);
                } catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
            }
        });
    }

    /**
     * 阅读器的缘分的底部提示显示，点击加入书架
     */
    public static void reportTipAddToShelf(String bookPath, Book book, TextChapter currentChapter, int lastReadTextChapterId) {
        // Runs synchronously on the caller's thread; book is not checked for null, so a null book
        // throws and is caught below.
        if (bookPath != null) {
            try {
                HashMap<String, String> args = new HashMap<>();
                args.put("d_path", bookPath);
                putBookInfo(args, book);
                // The first paid flag is computed from lastReadTextChapterId, using the same
                // parse-with-minus-one rule as the enter-page report.
                int startChargeChapter = NumberUtils.parseInt(book.startChargeChapter, -1);
                if (startChargeChapter != -1)
                    args.put("i_ispaychapter",
                            (lastReadTextChapterId >= startChargeChapter) ? "1" : "0");
                else
                    args.put("i_ispaychapter", "0");

                if(book.isFree()){
                    args.put("i_ispaychapter", "0");
                }
                // This chapter id is the default, used only when no current chapter is given.
                args.put("i_txtchapterid", lastReadTextChapterId + "");
                // When a current chapter is available, both the chapter id and the paid flag are
                // replaced, and TextChapter.isPayChapter decides the flag even for a free book.
                if(currentChapter != null){
                    args.put("i_txtchapterid", String.valueOf(currentChapter.chapterId));
                    args.put("i_ispaychapter", TextChapter.isPayChapter(book, currentChapter) ? "1" : "0");
                }

                Logging.d(TAG, "onTipAddToShelf args = " + args.toString());
                onEvent("", args);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        }
    }

    /**
     * 阅读器底部过渡章节的缘分提示(点击)
     */
    public static void reportChapterTip(String bookPath, IBook book, TextChapter currentChapter, int currentChapterId) {
        if (bookPath != null) {
            try {
                HashMap<String, String> args = new HashMap<>();
                args.put("d_path", bookPath);
                putBookInfo(args, book);
                // Non-Book types keep -1, so their flag starts as "0" before the free and
                // current-chapter overrides.
                int startChargeChapter = -1;
                if (book instanceof Book)
                    startChargeChapter = NumberUtils.parseInt(((Book) book).startChargeChapter, -1);

                if (startChargeChapter != -1)
                    args.put("i_ispaychapter",
                            (currentChapterId >= startChargeChapter) ? "1" : "0");
                else
                    args.put("i_ispaychapter", "0");

                if(book.isFree()){
                    args.put("i_ispaychapter", "0");
                }

                args.put("i_txtchapterid", String.valueOf(currentChapterId));
                // Same override as in reportTipAddToShelf: a known current chapter replaces the id
                // passed by the caller and recomputes the paid flag.
                if(currentChapter != null){
                    args.put("i_txtchapterid", String.valueOf(currentChapter.chapterId));
                    args.put("i_ispaychapter", TextChapter.isPayChapter(book, currentChapter) ? "1" : "0");
                }

                onEvent("", args);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        }
    }

    /**
     * 离开阅读器页面
     */
    public static void reportLeaveReadPage(String bookPath, IBook book) {
        if (bookPath != null) {
            try {
                HashMap<String, String> args = new HashMap<>();
                args.put("d_path", bookPath);
                putBookInfo(args, book);
                long endReadTime = System.currentTimeMillis();
                // The millisecond difference is divided by 1000L in long arithmetic, so the
                // fraction is dropped before the float conversion. Example: 125400 ms becomes 125,
                // which is formatted as "125".
                float readTimeLength = (endReadTime - PreferenceUtils.getInstance().getLong("stat_start_read")) / 1000L;
                DecimalFormat df = new DecimalFormat("#.#");
                String readTimeLengthStr = df.format(readTimeLength);
                args.put("i_time_len", readTimeLengthStr);

                PlayerService player = HMApp.getPlayer();
                // Listening state is sampled at the moment the page is left.
                args.put("i_is_listen", ((player != null && player.isPlaying()) ? "1" : "0"));

                Logging.d(TAG, "onLeavingReadPage args = " + args.toString());
                onEvent("", args);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        }
    }

    /**
     * 阅读器请求广告
     */
    public static void reportReaderAdRequest(String adSource) {
        try {
            // d_operatetype and d_adsource are fixed values; adSource is the only input from the
            // caller. The four ad methods below build the same map and differ only in their log
            // text.
            HashMap<String, String> args = new HashMap<>();
            args.put("d_operatetype", "1");
            args.put("d_adsource", "2");
            args.put("", adSource);
            Logging.d(TAG, "onRequestReaderAD args = " + args.toString());
            onEvent("", args);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * 阅读器请求广告成功
     */
    public static void reportReaderAdSuccess(String adSource) {

        try {
            // Same fields as reportReaderAdRequest; only the log label marks this as a success.
            HashMap<String, String> args = new HashMap<>();
            args.put("d_operatetype", "1");
            args.put("d_adsource", "2");
            args.put("", adSource);
            Logging.d(TAG, "onRequestReaderADSuccess args = " + args.toString());
            onEvent("", args);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

    }

    /**
     * 阅读器请求广告失败
     */
    public static void reportReaderAdFail(String adSource) {
        try {
            // Same fields as reportReaderAdRequest; only the log label marks this as a failure.
            HashMap<String, String> args = new HashMap<>();
            args.put("d_operatetype", "1");
            args.put("d_adsource", "2");
            args.put("", adSource);
            Logging.d(TAG, "onRequestReaderADFail args = " + args.toString());
            onEvent("", args);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

    }

    /**
     * 阅读器显示广告
     */
    public static void reportReaderAdShow(String adSource) {
        try {
            // Same fields as reportReaderAdRequest, logged as an ad display.
            HashMap<String, String> args = new HashMap<>();
            args.put("d_operatetype", "1");
            args.put("d_adsource", "2");
            args.put("", adSource);
            Logging.d(TAG, "onShowReaderAD args = " + args.toString());
            onEvent("", args);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * 阅读器点击广告
     */
    public static void reportReaderAdClick(String adSource) {
        try {
            // Same fields as reportReaderAdRequest, logged as an ad click.
            HashMap<String, String> args = new HashMap<>();
            args.put("d_operatetype", "1");
            args.put("d_adsource", "2");
            args.put("", adSource);
            Logging.d(TAG, "onClickReaderAD args = " + args.toString());
            onEvent("", args);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /*******************************************************************************************
     **  阅读端功能点击统计
     ******************************************************************************************/

    /**
     * 阅读页目录点击
     */
    public static void reportClickTextCatalog(String bookPath, IBook book) {
        // Only Book is supported; other types, including null, log an error and return before the
        // path is checked.
        if(!(book instanceof Book)){
            Logging.e("devuser", "目前只支持Book类型的书籍埋点");
            return;
        }
        Book textBook = (Book) book;
        if (bookPath != null) {
            try {
                HashMap<String, String> args = new HashMap<>();
                args.put("d_path", bookPath);
                putBookInfo(args, book);
                // Chapter id and count are read from Book fields, not from the progress object.
                args.put("i_txtchapterid", textBook.readTextChapterId + "");
                args.put("i_chapter_c", textBook.latestChapterCount + "");
                Logging.d(TAG, "onClickTextCatalog args = " + args.toString());
                onEvent("", args);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        }
    }

    /**
     * 发生拖动调度条操作
     *
     * @param toChapterId 拖动调度条到达的章节位置id
     */
    public static void reportDragReadSeekBar(String bookPath, IBook book, String toChapterId) {
        // Returns for a null or non-Book book and for a null path, so the cast below cannot fail.
        if (book == null || !(book instanceof Book))
            return;

        if (bookPath == null)
            return;

        try {
            Book textBook = (Book) book;
            HashMap<String, String> args = new HashMap<>();
            args.put("d_path", bookPath);
            putBookInfo(args, book);
            args.put("i_txtchapterid", String.valueOf(textBook.readTextChapterId));
            args.put("i_chapter_c", String.valueOf(textBook.latestChapterCount));
            // The target chapter id is stored exactly as passed; HashMap accepts a null value.
            args.put("i_jump_chapter_id", toChapterId);
            Logging.d(TAG, "onDragReadSeekBar args = " + args.toString());
            onEvent("", args);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

    }

    /**
     * 阅读器夜间模式切换
     */
    public static void reportNightMode(boolean enable, int nightModeOrigin) {
        HashMap<String, String> args = new HashMap<>();
        // The origin value is recorded as given, while the enabled state is encoded separately in
        // d_from.
        args.put("d_night_mode", String.valueOf(nightModeOrigin));
        // Turning the mode on reports d_from "1" and turning it off reports "2".
        if (enable) {
            args.put("d_from", "1");
        } else {
            args.put("d_from", "2");
        }
        onEvent("", args);
    }

    /**
     * 阅读器亮度调节
     */
    public static void reportBrightness(final float adjustBrightness) {
        try {
            HashMap<String, String> args = new HashMap<>();
            // The float is concatenated, so 0.5f is recorded as "0.5".
            args.put("d_bright_val", adjustBrightness + "");
            onEvent("", args);
            Logging.d(TAG, "onAdjustBrightness args=" + args);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    public static void reportSystemBrightness() {
        try {
            HashMap<String, String> args = new HashMap<>();
            // Sends an event with an empty map, because the click itself carries no details.
            onEvent("", args);
            Logging.d(TAG, "onClickSystemBrightness args=" + args);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

    }

    /**
     * 阅读器字体大小修改
     */
    public static void reportFontSize(int fontSizeNew, int changeMod) {
        try {
            HashMap<String, String> args = new HashMap<>();
            args.put("d_font_size", fontSizeNew + "");
            // The change mode is recorded as the raw int passed by the caller.
            args.put("i_change_fontsize_mod", changeMod + "");
            onEvent("", args);
            Logging.d(TAG, "onChangeFontSize args=" + args);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * 阅读器字体修改
     */
    public static void reportFont(String fontName, String fontId) {
        try {
            HashMap<String, String> args = new HashMap<>();
            args.put("d_font_name", fontName);
            args.put("d_font_id", fontId);
            onEvent("", args);
            Logging.d(TAG, "onChangeFont args=" + args);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }


    /**
     * 阅读器翻页模式修改
     */
    public static void reportFlipMode(int turningType) {
        try {
            HashMap<String, String> args = new HashMap<>();
            // The raw mode is recorded without turningTypeToStatCode, so mode 0 appears here as
            // "0" but as "1" in the enter-page report.
            args.put("d_turning_type", turningType + "");
            onEvent("", args);
            Logging.d(TAG, "onSwitchFlipMode args=" + args);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * 阅读器背景修改
     */
    public static void reportReadBackground(String bg) {
        try {
            // The background name is translated to its code before the map is built.
            String bgType = backgroundToStatCode(bg);
            HashMap<String, String> args = new HashMap<>();
            args.put("d_read_bg_type", bgType);
            onEvent("", args);
            Logging.d(TAG, "onSwitchReadBackground args=" + args);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Maps a background name to a code from 0 to 4; unknown names give "0", the same as white. A
     * null name makes the string switch throw, which both callers catch.
     */
    private static String backgroundToStatCode(String bg) {
        String result;
        switch (bg) {
            case "white":
                result = "0";
                break;
            case "yellow":
                result = "1";
                break;
            case "green":
                result = "2";
                break;
            case "blue":
                result = "3";
                break;
            case "dark_blue":
                result = "4";
                break;
            default:
                result = "0";
                break;
        }
        return result;
    }

    /**
     * 点击阅读底部边栏的收听按钮
     */
    public static void reportListenButtonClick(String bookPath, IBook book, boolean isListen) {
        if (bookPath != null) {
            try {
                HashMap<String, String> args = new HashMap<>();
                args.put("d_path", bookPath);
                putBookInfo(args, book);
                // book is dereferenced without a check; a null book throws and is caught below.
                args.put("i_txtchapterid", String.valueOf(book.getProgress().getLastReadChapterIndex()));
                args.put("i_is_listen", isListen ? "1" : "0");
                Logging.d(TAG, "onClickReadBottomListenButton args = " + args.toString());
                onEvent("", args);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        }
    }

    /**
     * 目前指 阅读器点击播放，播放按钮和暂停按钮都用统一的埋点接口.
     */
    public static void reportMenuListenClick(String bookPath, IBook book, int playAction) {
        if (bookPath != null) {
            try {
                HashMap<String, String> args = new HashMap<>();
                args.put("d_path", bookPath);
                putBookInfo(args, book);
                args.put("i_txtchapterid", String.valueOf(book.getProgress().getLastReadChapterIndex()));
                args.put("i_play_action", playAction + "");
                // A play action of 0 means not listening, and any other value means listening.
                boolean isListen = playAction != 0;
                args.put("i_is_listen", isListen ? "1" : "0");
                Logging.d(TAG, "onClickMenuListenBtn args = " + args.toString());
                onEvent("", args);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        }
    }

    /**
     * 点击阅读器导航菜单的朗读发音人按钮
     */
    public static void reportMenuAnchorClick(String bookPath, IBook book, boolean isListening) {
        if (bookPath != null) {
            try {
                HashMap<String, String> args = new HashMap<>();
                args.put("d_path", bookPath);
                putBookInfo(args, book);
                args.put("i_txtchapterid", String.valueOf(book.getProgress().getLastReadChapterIndex()));
                args.put("i_is_listen", isListening ? "1" : "0");
                Logging.d(TAG, "onClickMenuAnchorBtn args = " + args.toString());
                onEvent("", args);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        }
    }

    /**
     * 下一章节点击
     */
    public static void reportNextChapterClick() {
        //阅读器点击统计
        Logging.d(TAG, "onClickMenuNextChapter args = null");
        // Passes null instead of a map, so onEvent has to accept a missing argument map.
        onEvent("", null);
    }

    /**
     * 阅读器上一章节点击
     */
    public static void reportPreChapterClick() {
        //阅读器点击统计
        Logging.d(TAG, "onClickMenuPreChapter args = null");
        // Sends the previous-chapter click with no arguments, in the same way as the next-chapter
        // click.
        onEvent("", null);
    }

    /**
     * 设置屏幕方向
     */
    public static void reportOrientation(String direction) {
        try {
            HashMap<String, String> args = new HashMap<>();
            // The direction string is recorded as passed by the caller.
            args.put("d_orientation", direction);
            Logging.d(TAG, "onClickMenuAnchorBtn args = " + args.toString());
            onEvent("", args);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * 阅读器的更多按钮点击
     */
    public static void reportMoreClick(IBook book) {
        try {
            HashMap<String, String> args = new HashMap<>();
            // The map holds only the book source, or nothing at all for unrecognised book types.
            putSource(book, args);
            Logging.d(TAG, "onClickMenuMoreBtn args = " + args.toString());
            onEvent("", args);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * 阅读器内的文字搜索按钮点击
     */
    public static void reportTextSearchClick(IBook book) {
        try {
            HashMap<String, String> args = new HashMap<>();
            putSource(book, args);
            Logging.d(TAG, "onClickMenuTextSearch args = " + args.toString());
            onEvent("", args);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    public static void reportTextSearch(IBook book, String keyword) {
        try {
            HashMap<String, String> args = new HashMap<>();
            putSource(book, args);
            // The keyword is recorded as entered, after the source field.
            args.put("i_keyword", keyword);
            Logging.d(TAG, "onClickTextSearch args = " + args.toString());
            onEvent("", args);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * A Book reports its own storageMedium value, a LocalBook reports "4" and a WebBook reports
     * "5"; any other type, or null, adds nothing.
     */
    private static void putSource(IBook book, HashMap<String, String> args){
        if (book instanceof Book)
            args.put("i_source", ((Book) book).storageMedium);
        else if(book instanceof LocalBook)
            args.put("i_source", "4");
        else if(book instanceof WebBook)
            args.put("i_source", "5");
    }

    /**
     * 记录书籍来源信息
     */
    public static void reportBookSrcInfo(String bookPath, Book book, Bundle params) {
        // Without a launch bundle nothing is recorded; otherwise the built info is added to the
        // BookSrcInfoCenter singleton.
        if (params == null)
            return;
        BookSrcInfo srcInfo = BookSrcInfoBuilder.buildSrcInfo(params, bookPath, book);
        Logging.d(TAG, srcInfo.toString());
        BookSrcInfoCenter.getInstance().add(srcInfo);
    }

    /**
     * Maps the bundle's "from" value to codes 1 through 8, with unknown values giving "0". The
     * only caller checks for null, because a null string in a switch throws.
     */
    private static String fromToStatCode(String from) {
        String result;
        switch (from) {
            case "from_bookshelf":
                result = "1";
                break;
            case "from_book_detail":
                result = "2";
                break;
            case "from_book_detail_cover":
                result = "3";
                break;
            case "from_book_text_catalog":
                result = "4";
                break;
            case "from_listen_back":
                result = "5";
                break;
            case "from_listen_read_btn":
                result = "6";
                break;
            case "from_h5":
                result = "7";
                break;
            case "from_listen_recommend":
                result = "8";
                break;
            default:
                result = "0";
                break;
        }
        return result;
    }
}
