/*
 * Callbacks through which a drawn page passes taps back to its owner. Each one carries the
 * PageRenderer the book view holds, so the listener can tell which page was tapped.
 * Implementations decide what each tap leads to.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.controller;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.iflytek.lab.widget.bookview.PageRenderer;
import com.iflytek.epub.reader.xhtml.model.HMLink;

/**
 * Taps on a drawn page, reported with the renderer the book view holds.
 */
public interface BookViewController {

    /**
     * The action button of a state page: buy, download or load the chapter.
     */
    void onRenderStart(PageRenderer renderer);

    /**
     * The retry button of an error page.
     */
    void onRenderEnd(PageRenderer renderer);

    /**
     * The listen button at the end of a chapter.
     */
    void onRenderDone(PageRenderer renderer);

    /**
     * Receives the tapped image's bitmap and url together with a rectangle on the page.
     */
    void onImageClick(PageRenderer renderer, Bitmap bitmap, String url, RectF rect);

    /**
     * Receives the HMLink that was tapped.
     */
    void onLinkClick(PageRenderer renderer, HMLink link);

    /**
     * The "转码协议" label of a web page.
     */
    void onProtocolClick(PageRenderer renderer);
}
