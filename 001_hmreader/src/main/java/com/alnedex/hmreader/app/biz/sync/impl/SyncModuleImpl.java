package com.alnedex.hmreader.app.biz.sync.impl;

import android.app.Application;

import com.alnedex.hmreader.app.biz.sync.ISyncModule;

/**
 * No data is synchronised in the background yet (shelf and progress go to the server when they
 * change), so there is nothing to stop on release.
 */
public class SyncModuleImpl implements ISyncModule {

    @Override
    public void init(Application app) {
    }

    @Override
    public void release() {
    }
}
