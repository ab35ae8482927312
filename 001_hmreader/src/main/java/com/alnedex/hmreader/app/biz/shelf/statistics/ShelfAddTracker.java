/*
 * Static helpers that each send one usage event through BaseStatApi.onEvent, building a fresh
 * string map on every call; book details are added by the inherited putBookInfo.
 */
package com.alnedex.hmreader.app.biz.shelf.statistics;

import android.os.Bundle;

import com.alnedex.hmreader.app.base.stat.BaseStatApi;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.oppact.domain.OppAct;

import java.util.HashMap;

/**
 * Usage events of the bookshelf: books added to it, and the taps on its entries.
 */
public class ShelfAddTracker extends BaseStatApi {

    /**
     * A book was added to the shelf from the page at path; the log bundle tells where the book
     * came from.
     */
    public static void trackAddToShelf(String path, IBook book, Bundle logBundle) {
        HashMap<String, String> args = new HashMap<>();
        // A null path is sent as an empty string, so the map never holds null.
        args.put("d_path", path == null ? "" : path);
        putBookInfo(args, book);
        // Without a bundle no d_src is sent at all; a bundle that lacks the key sends "".
        if (logBundle != null) {
            args.put("d_src", logBundle.getString("log.book_src_type", ""));
        }
        onEvent("FT05001", args);
    }

    public static void onPageShow(String path) {
        HashMap<String, String> args = new HashMap<>();
        args.put("d_path", path == null ? "" : path);
        onEvent("FT05002", args);
    }

    public static void onBookClick(String path, IBook book) {
        HashMap<String, String> args = new HashMap<>();
        args.put("d_path", path == null ? "" : path);
        putBookInfo(args, book);
        onEvent("FT05003", args);
    }

    /**
     * An activity in a book slot was shown; imageLoaded tells whether its picture was there.
     */
    public static void track(OppAct act, boolean imageLoaded) {
        HashMap<String, String> args = new HashMap<>();
        // act must not be null here, unlike onOppActClick, which sends "" when there is no
        // activity.
        args.put("d_actid", String.valueOf(act.id));
        // The image flag is sent as "1" or "0".
        args.put("d_image", imageLoaded ? "1" : "0");
        onEvent("FT05004", args);
    }

    public static void onOppActClick(OppAct act, boolean imageLoaded) {
        HashMap<String, String> args = new HashMap<>();
        args.put("d_actid", act == null ? "" : String.valueOf(act.id));
        args.put("d_image", imageLoaded ? "1" : "0");
        onEvent("FT05005", args);
    }

    public static void onMoreSearchBookClick() {
        // This event and the remaining tap events are sent with no parameters.
        onEvent("FT05006", new HashMap<String, String>());
    }

    public static void onGuideWebSearchClick() {
        onEvent("FT05007", new HashMap<String, String>());
    }

    public static void onGuideImportClick() {
        onEvent("FT05008", new HashMap<String, String>());
    }

    public static void onGuideCloseClick() {
        onEvent("FT05009", new HashMap<String, String>());
    }

    public static void onAddMenuSearchClick() {
        onEvent("FT05010", new HashMap<String, String>());
    }
}
