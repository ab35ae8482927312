/*
 * Holds a chapter's timed lyric lines and finds the line to highlight for a playback position by
 * binary search.
 */
package com.alnedex.hmreader.app.biz.book.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The lyrics of an audio chapter: text lines with the time (ms) each starts at, in order.
 */
public class AudioLrc implements Serializable {

    public List<LrcItem> lrcItemList = new ArrayList<>();

    public static class LrcItem implements Serializable {
        public int start;
        public int end;
        public String text;
    }

    /**
     * The index of the line playing at the given time: the last line starting at or before it,
     * -1 before the first line or without lyrics.
     */
    public static int binarySearchLrcIndex(int offset, AudioLrc audioLrc) {
        if (audioLrc == null || audioLrc.lrcItemList == null) {
            return -1;
        }
        List<LrcItem> items = audioLrc.lrcItemList;
        int low = 0;
        int high = items.size() - 1;
        int found = -1;
        // Needs items sorted by start. For example, with starts 0, 3000 and 7000 at offset 5000:
        // mid 1 fits, so found=1 and low=2; mid 2 starts too late, so high=1; the result is 1. An
        // empty list skips the loop.
        while (low <= high) {
            // The unsigned shift keeps the midpoint right even if low + high overflows.
            int mid = (low + high) >>> 1;
            if (items.get(mid).start <= offset) {
                found = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return found;
    }
}
