/*
 * Runs a VIP purchase for a web page. openVip parses the chosen package from JSON on the UI
 * thread, remembers the page's JavaScript callback name and creates the order on the server. Once
 * the order has a server id, queryOrderStatus asks whether it was paid and, if so, builds the
 * address to load next. currentOrder and jsCallback are the state the two steps share.
 * currentOrder is cleared after a paid answer, so a later query returns at once. All results go to
 * the OrderCallback; if none is set, both steps do nothing.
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
import com.alnedex.hmreader.app.biz.user.bundle.UserBundleFactory;
import com.alnedex.hmreader.app.biz.user.domain.OpenVIPOrder;
import com.alnedex.hmreader.app.biz.user.domain.PayOrderInfo;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;

/**
 * JavaScript bridge of the VIP page: the page hands over the chosen package and channel, the
 * bridge creates the order on the server and, after the payment, asks the server whether the
 * order was paid. Only the server's answer counts as an opened VIP.
 */
public class VipPaymentBridge {

    private static final String TAG = "VipPaymentBridge";

    /**
     * For creation, the callbacks are onEmpty for an unusable order, or else onChannelSelected,
     * then onPayInfo or onOrderFailed. For a query they are onSyncing, then onOrderSuccess or
     * onQueryFailed. onLoadingDismiss comes from the HTTP client's finish callback for both
     * requests.
     */
    public interface OrderCallback {
        void onChannelSelected(OpenVIPOrder order);

        void onPayInfo(OpenVIPOrder order, PayOrderInfo payInfo);

        void onOrderFailed(IflyException e);

        void onLoadingDismiss();

        void onSyncing();

        /** tips: the script or page to load into the VIP page afterwards. */
        void onOrderSuccess(OpenVIPOrder order, String tips);

        void onQueryFailed(IflyException e);

        boolean isWxPayAvailable();

        void onEmpty();
    }

    /** The server's answer about an order. */
    static class OrderStatus {
        boolean paid;
    }

    private final String pagePath;
    private final Bundle logBundle;
    /**
     * Sent as the from parameter of every order this bridge creates.
     */
    private final String from;
    private OrderCallback orderCallback;
    private OpenVIPOrder currentOrder;
    /**
     * The name of the page's JavaScript function to call after payment. It is overwritten on every
     * openVip call, even when the order then proves unusable, and is null when the page passes
     * none.
     */
    private String jsCallback;

    public VipPaymentBridge(String pagePath, Bundle logBundle, String from) {
        this.pagePath = pagePath;
        this.logBundle = logBundle;
        this.from = from;
    }

    public void setOrderCallback(OrderCallback orderCallback) {
        this.orderCallback = orderCallback;
    }

    public OpenVIPOrder getCurrentOrder() {
        return currentOrder;
    }

    /** Called by the page: orderJson is {"productId","productName","price","channel":{"channel","name"}}. */
    @JavascriptInterface
    public void openVip(final String orderJson, final String callbackName) {
        // JavascriptInterface methods run on a WebView background thread, so the work and every
        // callback are moved to the UI thread.
        Dispatch.getInstance().postByUIThread(new Runnable() {
            @Override
            public void run() {
                OpenVIPOrder order = null;
                try {
                    // Unparseable JSON is only logged. The null order then reaches createOrder and
                    // ends in onEmpty.
                    order = new Gson().fromJson(orderJson, OpenVIPOrder.class);
                } catch (Exception e) {
                    Logging.e(TAG, "订单解析失败 " + orderJson, e);
                }
                jsCallback = callbackName;
                createOrder(order);
            }
        });
    }

    private void createOrder(final OpenVIPOrder order) {
        if (orderCallback == null) {
            return;
        }
        // productId and channel are both needed for the request. A missing one reports onEmpty
        // rather than an order failure.
        if (order == null || order.productId == null || order.channel == null) {
            orderCallback.onEmpty();
            return;
        }
        orderCallback.onChannelSelected(order);
        String channel = order.channel.channel;
        // For the wxpay and wxpay_wap channels, matched ignoring case, the flow stops here when
        // the host reports that payment method unavailable. onChannelSelected has already run, no
        // other callback follows and currentOrder keeps its previous value.
        if (("wxpay".equalsIgnoreCase(channel) || "wxpay_wap".equalsIgnoreCase(channel))
                && !orderCallback.isWxPayAvailable()) {
            return;
        }
        // Set only when the request is about to be sent, so an order stopped above never becomes
        // the one that queryOrderStatus asks about.
        currentOrder = order;
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/vip/order"))
                .addCommonParams(true)
                .param("productId", order.productId)
                .param("channel", channel)
                .param("from", from)
                .post()
                .callback(new ActionCallback<PayOrderInfo>() {
                    @Override
                    public void onResponse(PayOrderInfo response) {
                        // A null body is routed through onFailure(null), so the failure is still
                        // logged, with a null code.
                        if (response == null) {
                            onFailure(null);
                            return;
                        }
                        // The server id makes the order queryable, because queryOrderStatus
                        // returns early while orderId is null.
                        order.orderId = response.orderId;
                        orderCallback.onPayInfo(order, response);
                    }

                    @Override
                    public void onFailure(IflyException exception) {
                        // Logs the failure with the server's error code, or with null when there
                        // is no exception.
                        UserBundleFactory.payFailed(pagePath, logBundle, order,
                                exception == null ? null : exception.getCode());
                        orderCallback.onOrderFailed(exception);
                    }

                    @Override
                    public void onFinish() {
                        orderCallback.onLoadingDismiss();
                    }
                }));
    }

    /** Asks the server whether the current order was paid. */
    public void queryOrderStatus() {
        // Captured so the success path reports this very order, even if openVip replaces
        // currentOrder meanwhile.
        final OpenVIPOrder order = currentOrder;
        if (order == null || order.orderId == null || orderCallback == null) {
            return;
        }
        orderCallback.onSyncing();
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/vip/order/status"))
                .addCommonParams(true)
                .param("orderId", order.orderId)
                .callback(new ActionCallback<OrderStatus>() {
                    @Override
                    public void onResponse(OrderStatus response) {
                        // A missing reply, or one that says unpaid, is reported as a query
                        // failure, and the order stays current so the query can be repeated.
                        if (response == null || !response.paid) {
                            orderCallback.onQueryFailed(new IflyException("8105", "未查询到支付结果"));
                            return;
                        }
                        // Cleared only after a paid answer, so a repeat query returns at once
                        // without calling back.
                        currentOrder = null;
                        // With a callback name, tips is a javascript: address that calls that
                        // function with the order id. For example, the name onPaid and id 42 give
                        // javascript:onPaid('42'). Without a name, the VIP page address is used.
                        String tips = jsCallback != null ? "javascript:" + jsCallback + "('" + order.orderId + "')"
                                : AppConfig.getVipPageUrl();
                        orderCallback.onOrderSuccess(order, tips);
                    }

                    @Override
                    public void onFailure(IflyException exception) {
                        orderCallback.onQueryFailed(exception);
                    }

                    @Override
                    public void onFinish() {
                        orderCallback.onLoadingDismiss();
                    }
                }));
    }
}
