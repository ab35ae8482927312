/*
 * Callbacks for one BookDetailPresenter request, in order: start, then loaded or failed, then
 * finished.
 */
package com.alnedex.hmreader.app.biz.book.detail.view;

import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.app.biz.book.domain.BookDetailInfo;
import com.alnedex.hmreader.app.biz.book.domain.DiscountInfo;

/**
 * Hears one book detail request made outside the detail page.
 */
public interface BookDetailListener {
    void onLoadStart();

    void onDetailLoaded(BookDetailInfo detailInfo, DiscountInfo discount);

    /**
     * The exception carries the same code and message the view gets.
     */
    void onDetailFailed(IflyException e);

    void onFinished();
}
