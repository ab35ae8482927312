/*
 * Wraps the BookView found in the fragment's layout. It forwards listener registration, flip
 * control, geometry and redraw requests to that view, so reader code talks to this class rather
 * than the widget. Several methods with different names reach the same BookView call: the
 * refresh-style methods end in refresh(), and the reload-style ones end in reloadPages(). The
 * current ReadConfig background colour is applied once on construction and again on every
 * refreshStatus.
 */
package com.alnedex.hmreader.app.biz.book.reading.ui.shelf;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;

import com.iflytek.lab.util.Logging;
import com.iflytek.lab.widget.bookview.BookView;
import com.iflytek.lab.widget.bookview.PageRenderer;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.biz.book.domain.ReadBackground;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadFragment;
import com.alnedex.hmreader.app.biz.config.ReadConfig;
import com.alnedex.hmreader.app.biz.converter.bookview.epub.BookReadModel;

/**
 * 阅读页面：包装布局里的 BookView，供阅读界面和阅读模型使用。
 */
public class ReadBookView {
    private final BookReadFragment fragment;
    private final BookView bookView;

    public ReadBookView(BookReadFragment fragment, View root) {
        this.fragment = fragment;
        // root must contain book_view. applyBackground runs right away, so the page colour is set
        // before the first draw.
        this.bookView = root.findViewById(R.id.book_view);
        applyBackground();
    }

    public void setReadModel(BookReadModel model) {
        bookView.setModel(model);
    }

    public Context getHostContext() {
        // Prefers the fragment's context, which is null while the fragment is detached, and
        // otherwise falls back to the view's own context.
        return fragment.getContext() != null ? fragment.getContext() : bookView.getContext();
    }

    public void addPageFlipListener(BookView.IOnPageFlipStateChangedListener listener) {
        bookView.addPageFlipListener(listener);
    }

    public void removePageFlipListener(BookView.IOnPageFlipStateChangedListener listener) {
        bookView.removePageFlipListener(listener);
    }

    public void addPreparedListener(BookView.IOnBookViewPreparedListener listener) {
        bookView.addPreparedListener(listener);
    }

    public void addPopupMenuListener(BookView.IOnPopupMenuListener listener) {
        bookView.addPopupMenuListener(listener);
    }

    public void addForceMoveListener(BookView.IOnForceMoveListener listener) {
        bookView.addForceMoveListener(listener);
    }

    public void setPageListener(BookView.IOnPageTurnListener listener) {
        bookView.setPageListener(listener);
    }

    public BookView.IOnPageTurnListener getPageListener() {
        return bookView.getPageListener();
    }

    public int getFlipMode() {
        return bookView.getFlipMode();
    }

    public void setFlipMode(int flipMode) {
        bookView.setFlipMode(flipMode);
    }

    /** 0 at rest, 1 turning to the next page, 2 to the previous one. */
    public int getFlipState() {
        return bookView.getFlipState();
    }

    /** The menu may change only while the view is at rest (0). */
    public int getViewState() {
        // Returns exactly the same value as getFlipState.
        return bookView.getFlipState();
    }

    public boolean isFlipping() {
        return bookView.isFlipping();
    }

    public int getChangeCount() {
        return bookView.getChangeCount();
    }

    public int getFlipOffset() {
        return bookView.getFlipOffset();
    }

    public void cancelFlip() {
        bookView.cancelFlip();
    }

    /**
     * The boolean result comes straight from BookView. animated chooses between an animated turn
     * and an immediate one.
     */
    public boolean flipToNextPage(boolean animated) {
        return bookView.flipToNextPage(animated);
    }

    public boolean flipToPrevPage(boolean animated) {
        return bookView.flipToPrevPage(animated);
    }

    public int getPageWidth() {
        return bookView.getPageWidth();
    }

    public int getPageHeight() {
        return bookView.getPageHeight();
    }

    public void mapToScreen(RectF rect, PageRenderer renderer) {
        bookView.mapToScreen(rect, renderer);
    }

    /** Redraws the same pages. */
    public void refresh() {
        bookView.refresh();
    }

    /**
     * Same BookView refresh as refresh(): the current page renderers are kept.
     */
    public void refreshPageView() {
        bookView.refresh();
    }

    /** Theme, time or battery changed: repaint with the current background. */
    public void refreshStatus() {
        applyBackground();
        bookView.refresh();
    }

    /**
     * Also a plain refresh; progress text is redrawn together with the rest of the pages.
     */
    public void refreshProgress() {
        bookView.refresh();
    }

    /** Drops the page renderers and asks the model for them again. */
    public void reloadPages() {
        bookView.reloadPages();
    }

    /**
     * Same effect as reloadPages, as are refreshPage, onBookStateChanged and showChapter below.
     */
    public void resetPages() {
        bookView.reloadPages();
    }

    public void refreshPage() {
        bookView.reloadPages();
    }

    public void onBookStateChanged() {
        bookView.reloadPages();
    }

    public void showChapter() {
        bookView.reloadPages();
    }

    /**
     * Only logs the text under the ReadBookView tag; nothing is drawn on the page.
     */
    public void setDebugContent(String content) {
        Logging.d("ReadBookView", content);
    }

    /**
     * Does nothing when no background is configured. Otherwise the drawable's colour becomes the
     * page colour, so a non-null background must also return a non-null drawable.
     */
    private void applyBackground() {
        ReadBackground background = ReadConfig.getReadBackground();
        if (background != null) {
            bookView.setPageBackgroundColor(background.getBackground().getColor());
        }
    }
}
