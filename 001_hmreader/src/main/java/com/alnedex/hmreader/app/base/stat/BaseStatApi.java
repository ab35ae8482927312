/*
 * Static helpers for statistics subclasses, which fill a HashMap of string arguments and then pass
 * it to onEvent or reportEvent. Both send methods only write a debug log line. The put helpers add
 * book fields, source fields and the opening page's path under fixed "d_" keys, and each does
 * nothing when either of its arguments is null.
 */
package com.alnedex.hmreader.app.base.stat;

import android.os.Bundle;

import com.alnedex.hmreader.app.base.HMThemeBaseActivity;
import com.alnedex.hmreader.app.bean.BookSrcInfo;
import com.alnedex.hmreader.app.bean.IBook;
import com.iflytek.lab.util.Logging;

import java.util.HashMap;

/**
 * Base of the statistics classes: fills the common arguments and sends events (to the log; no
 * analytics service is connected).
 */
public class BaseStatApi {

    private static final String TAG = "BaseStatApi";

    /**
     * A counted event.
     */
    protected static void onEvent(String eventId, HashMap<String, String> args) {
        // A null map is logged as "{}" rather than failing.
        Logging.d(TAG, "onEvent " + eventId + " " + (args == null ? "{}" : args.toString()));
    }

    /**
     * An event reported at once.
     */
    protected static void reportEvent(String eventId, HashMap<String, String> args) {
        Logging.d(TAG, "reportEvent " + eventId + " " + (args == null ? "{}" : args.toString()));
    }

    protected static void putBookInfo(HashMap<String, String> args, IBook book) {
        if (args == null || book == null) {
            return;
        }
        args.put("d_bookid", book.getBookId());
        args.put("d_bookname", book.getName());
        // The type is stored as text, for example "3" for a store EPUB book or "1" for a store
        // text book.
        args.put("d_book_type", String.valueOf(book.getType()));
    }

    protected static void putSrcInfo(HashMap<String, String> args, BookSrcInfo srcInfo) {
        if (args == null || srcInfo == null) {
            return;
        }
        args.put("d_src_path", srcInfo.pagePath);
        args.put("d_src_type", srcInfo.srcType);
        // Values are copied as they are, so null fields become null map values.
        args.put("d_src_keyword", srcInfo.srcKeyword);
    }

    /**
     * Arguments shared by all "enter read page" events: the path of the page the reader was
     * opened from.
     */
    protected static void baseEnterReadPage(Bundle params, HashMap<String, String> args) {
        if (args == null || params == null) {
            return;
        }
        // Reads the path that getLogBundle put into the bundle given to the reader; when the key
        // is absent the map is left unchanged.
        String fromPath = params.getString(HMThemeBaseActivity.KEY_PAGE_PATH);
        if (fromPath != null) {
            args.put("d_from_path", fromPath);
        }
    }
}
