/*
 * Sends one usage event with the count and comma-joined ids of the store books that the shelf page
 * reports, read fresh from the callback on each call.
 */
package com.alnedex.hmreader.app.biz.shelf.helper;

import com.alnedex.hmreader.app.base.stat.BaseStatApi;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.biz.shelf.listener.EditModeCallback;

import java.util.HashMap;
import java.util.List;

/**
 * Reports which store books the shelf showed after each load.
 */
public class ShelfExposureTracker extends BaseStatApi {

    private final EditModeCallback shelf;

    public ShelfExposureTracker(EditModeCallback shelf) {
        this.shelf = shelf;
    }

    public void trackExposure() {
        List<Book> books = shelf.getShelfBooks();
        StringBuilder ids = new StringBuilder();
        for (Book book : books) {
            // A comma goes only between ids: books a, b and c send "a,b,c" with d_count "3", and
            // an empty shelf sends "" with "0".
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(book.getBookId());
        }
        HashMap<String, String> args = new HashMap<>();
        args.put("d_count", String.valueOf(books.size()));
        args.put("d_bookids", ids.toString());
        onEvent("FT05011", args);
    }
}
