/*
 * Asks the server the price of a whole book, a chapter range or one chapter, shows it with the
 * balance, and buys through the server when the user confirms. For the download types, show()
 * fetches the price before the dialog appears and skips the dialog when nothing is left to buy.
 * onCreate then reuses that price or fetches it itself. The buy button either buys or, when the
 * balance is short, opens recharging and fetches the price again after a successful top-up. Every
 * path ends in finish, which reports to the callback exactly once.
 */
package com.alnedex.hmreader.app.biz.user.pay.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.base.JumpCallback;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.app.biz.user.callback.PurchaseCallback;
import com.alnedex.hmreader.app.biz.user.domain.OrderChapterInfo;
import com.alnedex.hmreader.app.biz.user.pay.ui.RechargeActivity2;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;

/**
 * Shows the price the server asks for a book or chapters and buys them with the account balance.
 * Only the server's order counts as a purchase.
 */
public class PurchaseDialog extends Dialog {

    /**
     * These are the reasons given to PurchaseCallback.onFailed. FAILED_CANCEL means dismissed with
     * enough balance. FAILED_BALANCE means dismissed while the balance was short. FAILED_ERROR is
     * what the subclasses report for a failed download after purchase.
     */
    public static final int FAILED_CANCEL = 1;
    public static final int FAILED_BALANCE = 2;
    public static final int FAILED_ERROR = 3;
    /** Server code: the balance does not cover the price. */
    public static final String CODE_NO_BALANCE = "8301";

    /** The server's price of a purchase. */
    static class PriceInfo {
        /**
         * Compared with balance in showPrice. A price above the balance puts the dialog into
         * recharge mode; for example, price 50 and balance 30 make noBalance true.
         */
        int price;
        int balance;
        /**
         * The number of chapters still to buy. A value of 0 in show() means the caller is told of
         * success without any dialog.
         */
        int chapterCount;
    }

    private final HMBaseActivity activity;
    private final String bookId;
    private final String bookName;
    private final String type;
    private final int startChapterId;
    private final String errorText;
    private final String from;
    private final PurchaseCallback callback;
    private TextView priceView;
    private TextView balanceView;
    private TextView buyButton;
    /**
     * Set by the first call to finish. Later calls do nothing, including the one dismiss makes
     * after a success.
     */
    private boolean finished;
    /**
     * True when the last known balance does not cover the price. It turns the buy button into a
     * recharge button and makes a dismissal report FAILED_BALANCE.
     */
    private boolean noBalance;
    /**
     * Set from the buy response before the callback fires, so the callback can already read it
     * through getOrderInfo.
     */
    private OrderChapterInfo orderInfo;
    /** The price asked for before the dialog shows. */
    private PriceInfo price;

    /** type: "epub" (the whole EPUB), "txt" (chapters from startChapterId on) or "chapter" (one chapter). */
    public PurchaseDialog(HMBaseActivity activity, String bookId, String bookName, String type, int startChapterId,
                          String errorText, String from, PurchaseCallback callback) {
        super(activity);
        this.activity = activity;
        this.bookId = bookId;
        this.bookName = bookName;
        this.type = type;
        this.startChapterId = startChapterId;
        this.errorText = errorText;
        this.from = from;
        this.callback = callback;
    }

    public OrderChapterInfo getOrderInfo() {
        return orderInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_purchase);
        ((TextView) findViewById(R.id.purchase_title)).setText(bookName);
        priceView = (TextView) findViewById(R.id.purchase_price);
        balanceView = (TextView) findViewById(R.id.purchase_balance);
        buyButton = (TextView) findViewById(R.id.purchase_buy);
        // Stays disabled until showPrice runs, so no buy request can go out before a price is
        // known. If loading the price fails, the button stays disabled.
        buyButton.setEnabled(false);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noBalance) {
                    recharge();
                } else {
                    buy();
                }
            }
        });
        findViewById(R.id.purchase_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // For the download types, show() has already fetched the price, so it is reused instead of
        // asking the server twice. "chapter" dialogs arrive here with a null price.
        if (price != null) {
            showPrice(price);
        } else {
            loadPrice();
        }
    }

    /**
     * A download ("epub", "txt") asks for a purchase only when chapters are left to buy: for a free
     * or bought book the caller goes on at once.
     */
    @Override
    public void show() {
        if ("chapter".equals(type)) {
            super.show();
            return;
        }
        HttpClientHolder.getInstance().execute(request("api/pay/price").callback(new ActionCallback<PriceInfo>() {
            @Override
            public void onResponse(PriceInfo response) {
                price = response;
                // A null response falls through to the else branch and shows the dialog, which
                // then loads the price again in onCreate.
                if (response != null && response.chapterCount == 0) {
                    // The dialog never showed, so finish only sets finished and calls onSuccess.
                    // No dismiss runs.
                    finish(true, 0);
                } else if (!activity.isFinishing()) {
                    PurchaseDialog.super.show();
                }
            }

            @Override
            public void onFailure(IflyException exception) {
                if (!activity.isFinishing()) {
                    PurchaseDialog.super.show();
                }
            }
        }));
    }

    /**
     * Price and buy requests share these parameters, so the purchase covers exactly what was
     * priced.
     */
    private HttpRequestBuilder.HttpRequest request(String path) {
        return HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl(path))
                .addCommonParams(true)
                .param("bookId", bookId)
                .param("type", type)
                .param("startChapterId", startChapterId);
    }

    private void loadPrice() {
        HttpClientHolder.getInstance().execute(request("api/pay/price").callback(new ActionCallback<PriceInfo>() {
            @Override
            public void onResponse(PriceInfo response) {
                if (response == null) {
                    onFailure(null);
                    return;
                }
                showPrice(response);
            }

            @Override
            public void onFailure(IflyException exception) {
                priceView.setText(errorText);
            }
        }));
    }

    private void showPrice(PriceInfo response) {
        priceView.setText(getContext().getString(R.string.d1_purchase_price, response.price, response.chapterCount));
        balanceView.setText(getContext().getString(R.string.pay_now_balance, response.balance));
        noBalance = response.balance < response.price;
        buyButton.setText(noBalance ? R.string.d1_purchase_recharge : R.string.d1_purchase_buy);
        buyButton.setEnabled(true);
    }

    private void buy() {
        // Disabled while the request runs so the user cannot send a second purchase. Every failure
        // turns it back on.
        buyButton.setEnabled(false);
        HttpClientHolder.getInstance().execute(request("api/pay/buy").param("from", from).post()
                .callback(new ActionCallback<OrderChapterInfo>() {
                    @Override
                    public void onResponse(OrderChapterInfo response) {
                        orderInfo = response;
                        finish(true, 0);
                    }

                    @Override
                    public void onFailure(IflyException exception) {
                        buyButton.setEnabled(true);
                        // Server code 8301 means the balance fell short after all. The button
                        // switches to recharge without reloading the price.
                        if (exception != null && CODE_NO_BALANCE.equals(exception.getCode())) {
                            noBalance = true;
                            buyButton.setText(R.string.d1_purchase_recharge);
                        }
                        activity.showToast(exception != null && exception.getMessage() != null
                                ? exception.getMessage() : errorText);
                    }
                }));
    }

    private void recharge() {
        RechargeActivity2.recharge(activity, activity, new JumpCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // The price is refreshed only after a confirmed recharge while the dialog still
                // shows. The refresh recomputes noBalance and may turn the button back into a buy
                // button.
                if (resultCode == Activity.RESULT_OK && isShowing()) {
                    loadPrice();
                }
            }
        }, null);
    }

    /**
     * finished is set before dismiss is called, because dismiss calls back into finish with a
     * failure reason that must then be ignored.
     */
    private void finish(boolean success, int reason) {
        if (finished) {
            return;
        }
        finished = true;
        if (isShowing()) {
            dismiss();
        }
        if (callback != null) {
            if (success) {
                callback.onSuccess();
            } else {
                callback.onFailed(reason);
            }
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Every dismissal reports a failure, including the one from the cancel button. After a
        // success, finished is already true and this call does nothing.
        finish(false, noBalance ? FAILED_BALANCE : FAILED_CANCEL);
    }
}
