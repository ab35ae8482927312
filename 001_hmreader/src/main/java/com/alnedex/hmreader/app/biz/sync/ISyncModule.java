package com.alnedex.hmreader.app.biz.sync;

import com.alnedex.hmreader.app.biz.IBaseModule;

/**
 * Background synchronisation of the user's data with the server.
 */
public interface ISyncModule extends IBaseModule {

    /**
     * Stops pending synchronisation; called when the app exits.
     */
    void release();
}
