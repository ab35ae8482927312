/*
 * Connects the recharge web page to the server. The page calls recharge with an order as JSON. The
 * order is parsed on the UI thread, checked, stored in the order field and posted to the
 * recharge-order endpoint, and the server's order id is written back into it. Later,
 * queryPayResult asks the status endpoint about that stored order. Every outcome is reported to
 * the PayCallback. If no PayCallback is set, neither request is sent, and queryPayResult only does
 * anything after a creation has received an order id.
 */
package com.alnedex.hmreader.app.biz.converter.bridge;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.handler.Dispatch;
import com.iflytek.lab.util.Logging;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.app.biz.user.domain.PayChannel;
import com.alnedex.hmreader.app.biz.user.domain.PayOrderInfo;
import com.alnedex.hmreader.app.biz.user.domain.RechargeOrder2;
import com.alnedex.hmreader.app.biz.user.stat.PayStatistics;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;

/**
 * JavaScript bridge of the recharge page: creates the recharge order on the server and asks the
 * server for its result. Only the server's answer counts as a recharge.
 */
public class PayOrderConverter {

    private static final String TAG = "PayOrderConverter";

    /**
     * For creation, the callbacks come in the order onChannelSelected, onPayStart, then
     * onPayInfoReady or onOrderError. For a query they come as onSyncing, then onSyncOrderSuccess
     * or onQueryError. onLoadingEnd and onQueryComplete come from the HTTP client's finish
     * callback.
     */
    public interface PayCallback {
        void onChannelSelected(PayChannel channel);

        void onPayStart();

        void onOrderError(IflyException e);

        void onLoadingEnd();

        void onPayInfoReady(RechargeOrder2 order, PayOrderInfo payInfo);

        void onSyncing();

        void onSyncOrderSuccess(RechargeOrder2 order);

        void onQueryError(IflyException e);

        void onQueryComplete();

        boolean isWxPaySupported();
    }

    private final String pagePath;
    private final Bundle logBundle;
    /**
     * The order being paid. A valid createOrder sets it before its request is sent, and it gains
     * an orderId only when the server answers.
     */
    private RechargeOrder2 order;
    private PayCallback payCallback;

    public PayOrderConverter(String pagePath, Bundle logBundle) {
        this.pagePath = pagePath;
        this.logBundle = logBundle;
    }

    public void setOrder(RechargeOrder2 order) {
        this.order = order;
    }

    public RechargeOrder2 getOrder() {
        return order;
    }

    public void setPayCallback(PayCallback payCallback) {
        this.payCallback = payCallback;
    }

    /** Called by the page: orderJson is {"amount":{"money","coin"},"payChannel":{"channel","name"}}. */
    @JavascriptInterface
    public void recharge(final String orderJson) {
        // JavascriptInterface methods are called on a WebView background thread, so parsing and
        // every callback are moved to the UI thread.
        Dispatch.getInstance().postByUIThread(new Runnable() {
            @Override
            public void run() {
                RechargeOrder2 newOrder = null;
                try {
                    // Malformed JSON is only logged. newOrder stays null, and createOrder turns
                    // that into onOrderError(null).
                    newOrder = new Gson().fromJson(orderJson, RechargeOrder2.class);
                } catch (Exception e) {
                    Logging.e(TAG, "订单解析失败 " + orderJson, e);
                }
                createOrder(newOrder);
            }
        });
    }

    private void createOrder(final RechargeOrder2 newOrder) {
        if (payCallback == null) {
            return;
        }
        // Both amount and payChannel supply request parameters. If either is missing, the result
        // is onOrderError with no exception and nothing is sent.
        if (newOrder == null || newOrder.amount == null || newOrder.payChannel == null) {
            payCallback.onOrderError(null);
            return;
        }
        payCallback.onChannelSelected(newOrder.payChannel);
        // The order is stored before the request, so a second recharge replaces it even while the
        // first request is still pending.
        order = newOrder;
        payCallback.onPayStart();
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/pay/recharge/order"))
                .addCommonParams(true)
                .param("money", newOrder.amount.money)
                .param("coin", newOrder.amount.coin)
                .param("channel", newOrder.payChannel.channel)
                .post()
                .callback(new ActionCallback<PayOrderInfo>() {
                    @Override
                    public void onResponse(PayOrderInfo response) {
                        // A null body is treated as a failure and goes through onFailure(null), so
                        // the pay-error statistic is logged as well.
                        if (response == null) {
                            onFailure(null);
                            return;
                        }
                        // The id is written into the parsed order object, which is also the one
                        // held in order unless a later recharge has replaced it. That lets
                        // queryPayResult send it afterwards.
                        newOrder.orderId = response.orderId;
                        payCallback.onPayInfoReady(newOrder, response);
                    }

                    @Override
                    public void onFailure(IflyException exception) {
                        PayStatistics.logPayError(pagePath, logBundle, newOrder);
                        payCallback.onOrderError(exception);
                    }

                    @Override
                    public void onFinish() {
                        payCallback.onLoadingEnd();
                    }
                }));
    }

    /** Asks the server whether the current order was paid. */
    public void queryPayResult() {
        // Copied to a final local so the callbacks report the order that was queried, even if a
        // new recharge replaces the field in the meantime.
        final RechargeOrder2 current = order;
        if (current == null || current.orderId == null || payCallback == null) {
            return;
        }
        payCallback.onSyncing();
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/pay/order/status"))
                .addCommonParams(true)
                .param("orderId", current.orderId)
                .callback(new ActionCallback<VipPaymentBridge.OrderStatus>() {
                    @Override
                    public void onResponse(VipPaymentBridge.OrderStatus response) {
                        // A missing reply, or one that says unpaid, is reported as a query error
                        // built here, never as success.
                        if (response == null || !response.paid) {
                            payCallback.onQueryError(new IflyException("8105", "未查询到支付结果"));
                            return;
                        }
                        payCallback.onSyncOrderSuccess(current);
                    }

                    @Override
                    public void onFailure(IflyException exception) {
                        payCallback.onQueryError(exception);
                    }

                    @Override
                    public void onFinish() {
                        payCallback.onQueryComplete();
                    }
                }));
    }
}
