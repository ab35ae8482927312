package com.alnedex.hmreader.app.biz.shelf.listener;

import com.alnedex.hmreader.app.bean.Book;

import java.util.List;

/**
 * The shelf page as seen by the parts that read its books or tell it the store changed.
 */
public interface EditModeCallback {

    /** the store books now on the shelf page */
    List<Book> getShelfBooks();

    /** the stored shelf was brought up to date; availableSyncToDB when it changed */
    void onShelfSynced(boolean availableSyncToDB);
}
