/*
 * Callbacks for the message list page: loading state around the first page, then first-page or
 * further-page items, an empty state, and the end of data.
 */
package com.alnedex.hmreader.app.biz.message.callback;

import com.alnedex.hmreader.app.biz.message.model.MessageListItem;

import java.util.List;

/**
 * The message list page, as MessagePresenter drives it.
 */
public interface MessageView {

    void onLoadingFirstPageStart();

    void showLoading();

    void hideLoading();

    void onLoadFirstPageSuccess(List<MessageListItem> items);

    void onLoadMoreSuccess(List<MessageListItem> items);

    void showEmpty();

    void onNoMoreData();
}
