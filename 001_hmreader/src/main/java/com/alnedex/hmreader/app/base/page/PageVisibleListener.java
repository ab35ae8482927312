package com.alnedex.hmreader.app.base.page;

/**
 * Told when its page became visible to the user.
 */
public interface PageVisibleListener {
    void onPageVisible();
}
