/*
 * Queries the server for the unpaid EPUB charge of one fixed book and notifies the attached
 * listener only when a charge record comes back. A flag keeps at most one query in flight.
 * Failures are only logged, so the listener hears nothing unless there is something to pay.
 */
package com.alnedex.hmreader.app.biz.user.pay.epub.dialog.presenter;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.Logging;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.app.biz.user.domain.EpubChargeInfo;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;

/**
 * Asks the server whether the user still has to pay for parts of an EPUB book.
 */
public class ChargePresenter {

    public interface ChargeListener {
        /** The book has a charge the user has not paid. */
        void onChargeSuccess(Book book, EpubChargeInfo chargeInfo);
    }

    private final Book book;
    private ChargeListener listener;
    /**
     * True from the request until onFinish; while it is set, checkCharge returns without sending.
     */
    private boolean checking;

    public ChargePresenter(Book book) {
        this.book = book;
    }

    public void attachView(ChargeListener listener) {
        this.listener = listener;
    }

    public void detachView() {
        listener = null;
    }

    public void checkCharge(IBook target) {
        // Targets for another book are ignored: the presenter is bound to one book and always
        // sends that book's id, which must be non-null for the comparison.
        if (checking || target == null || !book.getBookId().equals(target.getBookId())) {
            return;
        }
        checking = true;
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/pay/epub/charge"))
                .addCommonParams(true)
                .param("bookId", book.getBookId())
                .callback(new ActionCallback<EpubChargeInfo>() {
                    @Override
                    public void onResponse(EpubChargeInfo response) {
                        // A null body means nothing to charge; a detached listener drops the
                        // result.
                        if (response != null && listener != null) {
                            listener.onChargeSuccess(book, response);
                        }
                    }

                    @Override
                    public void onFailure(IflyException exception) {
                        Logging.e("ChargePresenter", "查询计费信息失败 " + exception);
                    }

                    @Override
                    public void onFinish() {
                        // Resetting here, not in onResponse or onFailure, lets the next
                        // checkCharge go out once this request has ended, whatever its outcome.
                        checking = false;
                    }
                }));
    }
}
