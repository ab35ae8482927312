/*
 * Views register to receive their position's activities and unregister to stop receiving them.
 */
package com.alnedex.hmreader.app.biz.oppact;

import com.alnedex.hmreader.app.biz.IBaseModule;

/**
 * Operations activities: loads them from the server and hands each registered view the
 * activities of its position.
 */
public interface IOppActModule extends IBaseModule {

    void register(OppActView view);

    void unregister(OppActView view);
}
