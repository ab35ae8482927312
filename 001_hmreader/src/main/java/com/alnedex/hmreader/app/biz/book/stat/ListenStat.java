/*
 * Records a chapter switch during listening as a stat event that carries the page path and the
 * book's fields.
 */
package com.alnedex.hmreader.app.biz.book.stat;

import com.alnedex.hmreader.app.base.stat.BaseStatApi;
import com.alnedex.hmreader.app.bean.IBook;

import java.util.HashMap;

/**
 * Listening events.
 */
public class ListenStat extends BaseStatApi {

    /**
     * The reader went on to another chapter while listening.
     */
    public static void onChapterSwitched(String path, IBook book) {
        HashMap<String, String> args = new HashMap<>();
        // A null path is sent as an empty string.
        args.put("d_path", path == null ? "" : path);
        putBookInfo(args, book);
        onEvent("FT06001", args);
    }
}
