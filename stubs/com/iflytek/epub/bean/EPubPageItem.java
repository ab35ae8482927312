// Stands in for the maker's EPUB reader library (com.iflytek.epub), written from the app's calls.
package com.iflytek.epub.bean;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.iflytek.epub.reader.xhtml.model.HMParagraphElement;

/**
 * One placed piece of a page: characters [offset, offset + length) of a text element drawn with
 * their baseline at (x, y), or an image with its top-left corner at (x, y).
 */
public class EPubPageItem {

    public HMParagraphElement element;
    public int offset;
    public int length;
    public float x;
    public float y;
    public float width;
    public float height;
    public Bitmap bitmap;

    public int start() {
        return element.offset + offset;
    }

    public int end() {
        return element.offset + offset + length;
    }

    public RectF bounds(float ascent) {
        if (bitmap != null || length == 0) {
            return new RectF(x, y, x + width, y + height);
        }
        return new RectF(x, y - ascent, x + width, y - ascent + height);
    }
}
