package com.alnedex.hmreader.app.biz.user.pay.ui.dialog;

import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.biz.user.callback.PurchaseCallback;

/**
 * Buys a whole EPUB book.
 */
public class EpubPurchaseDialog extends PurchaseDialog {

    public EpubPurchaseDialog(HMBaseActivity activity, Book book, String errorText, String from, PurchaseCallback callback) {
        super(activity, book.getBookId(), book.getName(), "epub", 0, errorText, from, callback);
    }
}
