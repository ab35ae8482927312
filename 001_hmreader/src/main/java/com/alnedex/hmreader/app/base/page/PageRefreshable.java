package com.alnedex.hmreader.app.base.page;

/**
 * A page that refreshes its content on request.
 */
public interface PageRefreshable {
    void onRefresh();
}
