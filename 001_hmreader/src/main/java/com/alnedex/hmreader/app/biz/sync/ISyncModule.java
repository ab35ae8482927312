package com.alnedex.hmreader.app.biz.sync;

import com.alnedex.hmreader.app.biz.IBaseModule;
import com.alnedex.hmreader.app.biz.shelf.listener.EditModeCallback;

/**
 * Background synchronisation of the user's data with the server.
 */
public interface ISyncModule extends IBaseModule {

    /**
     * The shelf page, told when a sync changed the stored shelf; the shelf is synced now.
     */
    void attachShelf(EditModeCallback shelf);

    /**
     * Syncs the shelf of a signed-in user with the server.
     */
    void syncShelf();

    /**
     * Stops pending synchronisation; called when the app exits.
     */
    void release();
}
