/*
 * Clears the given anchor list in place when it is not null, so every holder of that same list
 * object sees it empty afterwards.
 */
package com.alnedex.hmreader.app.biz.book.anchor.util;

import com.alnedex.hmreader.app.biz.book.domain.VirtualAnchor;

import java.util.List;

/**
 * Small helpers on anchor lists.
 */
public class AnchorHelper {

    /**
     * Drops a page's references to the anchors it was given (each page gets its own copy of
     * the list).
     */
    public static void recycle(List<VirtualAnchor> anchors) {
        if (anchors != null) {
            anchors.clear();
        }
    }
}
