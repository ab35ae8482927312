/*
 * Runs the recharge screen: a BrowserFragment shows the recharge web page, and PayOrderConverter
 * is its JavaScript bridge. The "pay_type" extra decides the start. The proprietary type opens the
 * configured recharge URL at once, and the VT9 type first asks VT9PayHelper for a Migu pay URL,
 * which onMigupayUrlSuccess then opens. The converter's callbacks start the payment for the chosen
 * channel and then query its result. A synced success shows a confirmation dialog, posts
 * RechargeSuccessEvent and sets payResultOk so that finish and back return RESULT_OK. Closing that
 * dialog prompts a login when the user is logged out.
 */
package com.alnedex.hmreader.app.biz.user.pay.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.iflytek.drip.DripPay;
import com.iflytek.drip.entities.Charge;
import com.iflytek.drip.exception.DripPayException;
import com.iflytek.drip.listener.IPayListener;
import com.iflytek.lab.dialog.AlertDialog;
import com.iflytek.lab.eventbus.EventBusManager;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.widget.HMToast;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.event.RechargeSuccessEvent;
import com.alnedex.hmreader.app.base.ActivityJumper;
import com.alnedex.hmreader.app.base.JumpCallback;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.common.ui.BrowserFragment;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.app.biz.converter.bridge.PayOrderConverter;
import com.alnedex.hmreader.app.biz.oppact.domain.OppAct;
import com.alnedex.hmreader.app.biz.user.HuaweiPayHelper;
import com.alnedex.hmreader.app.biz.user.stat.PayStatistics;
import com.alnedex.hmreader.app.biz.user.domain.BalanceInfo;
import com.alnedex.hmreader.app.biz.user.domain.MiguPayUrlInfo;
import com.alnedex.hmreader.app.biz.user.domain.PayChannel;
import com.alnedex.hmreader.app.biz.user.domain.PayOrderInfo;
import com.alnedex.hmreader.app.biz.user.domain.RechargeOrder2;
import com.alnedex.hmreader.app.biz.user.pay.presenter.impl.VT9PayHelper;
import com.alnedex.hmreader.app.biz.user.pay.callback.BalanceCallback;
import com.alnedex.hmreader.app.biz.user.pay.contract.MiguPayView;
import com.alnedex.hmreader.common.util.PageStatistics;

/**
 * 说明：充值页面
 */
public class RechargeActivity2 extends HMBaseActivity implements MiguPayView {

    /**
     * Request code passed to jumpForTask and checked in handlePayResult's switch.
     */
    public static final int REQUEST_RECHARGE = 20;
    public static final String PAY_PROPRIETARY_TYPE = "pay_proprietary_type";
    public static final String PAY_VT9_TYPE = "pay_vt9_type";
    /**
     * Replaced on each openRechargePage call; every callback below reads whichever instance is
     * current.
     */
    private PayOrderConverter payOrderHelper;
    private String payType;
    private BrowserFragment browserFragment;
    private String rechargeUrl;
    public static final String KEY_ORDER = "order";

    public static final int PAY_SUCCESS_RESULT_CODE = 20;
    /**
     * Set only in handlePayResult; finish and onBackPressed read it to decide whether to return
     * RESULT_OK.
     */
    private boolean payResultOk = false;
    private OppAct activityInfo;
    //微信支付标志
    private boolean wapPaying;
    //是否查询过一次
    private boolean queryRetried;

    /**
     * Title and pay_type are put first, so a bundle with the same keys overrides them.
     */
    public static void recharge(Context context, ActivityJumper jumper, JumpCallback callback, Bundle bundle) {
        Intent intent = new Intent();
        intent.putExtra("title", context.getString(R.string.mine_recharge));
        intent.putExtra("pay_type", PAY_PROPRIETARY_TYPE);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.setClass(context, RechargeActivity2.class);
        jumper.jumpForTask(REQUEST_RECHARGE, intent, callback);
    }

    /**
     * Sets no pay_type of its own, so unless the bundle carries one, initPage takes neither branch
     * and opens no page.
     */
    public static void rechargeFromNotification(Context context, Bundle bundle) {
        Intent intent = new Intent(context, RechargeActivity2.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    public static void rechargeFromActivityInfoDialog(Context context, ActivityJumper jumper, JumpCallback callback,
                                                      Bundle bundle) {
        Intent intent = new Intent();
        intent.putExtra("title", context.getString(R.string.mine_recharge));
        intent.putExtra("pay_type", PAY_PROPRIETARY_TYPE);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.setClass(context, RechargeActivity2.class);
        jumper.jumpForTask(REQUEST_RECHARGE, intent, callback);
    }

    /**
     * Same as recharge but with the VT9 type, so initPage fetches a Migu pay URL before any page
     * opens.
     */
    public static void rechargeVT9(Context context, ActivityJumper jumper, JumpCallback callback, Bundle bundle) {
        Intent intent = new Intent();
        intent.putExtra("title", context.getString(R.string.mine_recharge));
        intent.putExtra("pay_type", PAY_VT9_TYPE);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.setClass(context, RechargeActivity2.class);
        jumper.jumpForTask(REQUEST_RECHARGE, intent, callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before initPage, because openRechargePage puts the fragment into
        // its R.id.fragment container.
        setContentView(R.layout.activity_recharge_amount);
        readPayType();
        initPage();
        Logging.d("rdoe", "is debuggable: " + IflyHelper.isDebug());
        Logging.d("rdoe", "is debuggable: false");
    }

    private void readPayType() {
        payType = getIntent().getStringExtra("pay_type");
    }

    private void initPage() {
        Bundle logBundle = getLogBundle();
        if (logBundle != null) {
            // Stays null when the log bundle has no "log.activityInfo" entry.
            activityInfo = (OppAct) logBundle.getSerializable("log.activityInfo");
        }
        setTitle(getString(R.string.mine_recharge));
        // Gives rechargeUrl a value for any pay type, since onResume and handlePayResult may
        // reload it.
        rechargeUrl = AppConfig.getRechargeUrl();
        if (PAY_PROPRIETARY_TYPE.equals(payType)) {
            rechargeUrl = AppConfig.getRechargeUrl();
            // Reassigns the value from the line above; the VT9 path later replaces it with the
            // Migu pay URL, and onResume reloads whichever page is open.
            openRechargePage(rechargeUrl);
        } else if (PAY_VT9_TYPE.equals(payType)) {
            VT9PayHelper vt9PayHelper = new VT9PayHelper(this);
            // The helper gets this activity, which implements MiguPayView, so its result comes
            // back through the onMigupayUrl callbacks below.
            vt9PayHelper.requestMiguPayUrl();
        }
    }

    /**
     * Each call puts a new BrowserFragment in place of any earlier one (also one restored after
     * the activity is recreated) and replaces payOrderHelper; the page bridges
     * JavaScript to payOrderHelper. commitAllowingStateLoss lets the commit go through even after
     * the state has been saved.
     */
    private void openRechargePage(String rechargeUrl) {
        browserFragment = BrowserFragment.newInstance(getString(R.string.mine_recharge), rechargeUrl, getLogBundle());
        payOrderHelper = new PayOrderConverter(getPagePath(), getLogBundle());
        // May be null when the launching intent carried no KEY_ORDER extra.
        RechargeOrder2 rechargeOrder2 = (RechargeOrder2) getIntent().getSerializableExtra(KEY_ORDER);
        payOrderHelper.setOrder(rechargeOrder2);
        payOrderHelper.setPayCallback(new PayOrderConverter.PayCallback() {

            @Override
            public void onChannelSelected(PayChannel channel) {
                // Only warns when WeChat pay is not available; the selection itself goes on.
                if (("wxpay".equalsIgnoreCase(channel.channel) || "wxpay_wap".equalsIgnoreCase(channel.channel))
                        && !isWxPaySupported()) {
                    HMToast.show(RechargeActivity2.this, getString(R.string.not_installed_wechat));
                }
            }

            @Override
            public void onPayStart() {
                // Pairs with hideLoadingDialog in onLoadingEnd.
                showLoadingDialog(false);
            }

            @Override
            public void onOrderError(IflyException e) {
                String errorMsg;
                if (e != null) {
                    errorMsg = e.getMessage();
                } else {
                    errorMsg = getString(R.string.order_create_failed);
                }
                HMToast.show(RechargeActivity2.this, errorMsg);
            }

            @Override
            public void onLoadingEnd() {
                hideLoadingDialog();
            }

            @Override
            public void onPayInfoReady(RechargeOrder2 order, PayOrderInfo payInfo) {
                // Every new payment gets one more chance at the "query again" prompt in
                // onQueryError.
                queryRetried = false;
                if ("wxpay_wap".equalsIgnoreCase(order.payChannel.channel)) {
                    // Tells onResume to reload the page and query the result when the user comes
                    // back from the WeChat wap flow.
                    wapPaying = true;
                }
                if (payInfo != null) {
                    Logging.d("jsmith", "jsmith payInfo = " + payInfo.toString());
                    try {
                        // Starts a payment only for "hwpay_iap" and "wxpay_wap"; "mzpay_iap" and
                        // any other channel do nothing here.
                        if ("hwpay_iap".equalsIgnoreCase(order.payChannel.channel)) {
                            HuaweiPayHelper.pay(payInfo, new HuaweiPayHelper.HuaweiPayCallback() {
                                @Override
                                public void onPaySuccess() {
                                    // Asks the server for the order state after a successful
                                    // payment; the answer comes back through onSyncOrderSuccess or
                                    // onQueryError.
                                    payOrderHelper.queryPayResult();
                                }

                                @Override
                                public void onPayError(int returnCode) {

                                }
                            });
                        } else if ("wxpay_wap".equalsIgnoreCase(order.payChannel.channel)) {
                            // The Charge is built from the server-issued paySign; on success the
                            // result is queried in the same way as for Huawei.
                            DripPay.createPayment(RechargeActivity2.this, Charge.from(payInfo.paySign), new IPayListener() {
                                @Override
                                public void onSuccess(Charge charge) {
                                    payOrderHelper.queryPayResult();
                                }

                                @Override
                                public void onCancel(Charge charge) {
                                    HMToast.show(RechargeActivity2.this, getString(R.string.pay_cancel));
                                    PayStatistics.logPayCancel(RechargeActivity2.this, payOrderHelper.getOrder());
                                }

                                @Override
                                public void onError(Charge charge, String errorCode, String errorMsg) {
                                    HMToast.show(RechargeActivity2.this, getString(R.string.recharge_fail_tips), 2);
                                    PayStatistics.logPayError(getPagePath(), getLogBundle(), payOrderHelper.getOrder());
                                }
                            });
                        } else if ("mzpay_iap".equalsIgnoreCase(order.payChannel.channel)) {
                        }
                    } catch (DripPayException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSyncing() {
                showToast("正在同步订单状态...");
            }

            @Override
            public void onSyncOrderSuccess(RechargeOrder2 order) {
                Logging.d("rdoe", "RechargeActivity2 onSyncOrderSuccess");
                // Always reports REQUEST_RECHARGE with RESULT_OK, so handlePayResult takes its
                // success branch.
                handlePayResult(REQUEST_RECHARGE, RESULT_OK, order);
            }

            @Override
            public void onQueryError(IflyException e) {
                // The first error since the last payment offers another query, but only for code
                // "8105", and any error code sets queryRetried. For example, error "8105" shows
                // the dialog, and a second error after that shows the failure toast.
                if (!queryRetried) {
                    if (e != null && "8105".equalsIgnoreCase(e.getCode())) {
                        AlertDialog dialog = new AlertDialog(RechargeActivity2.this);
                        dialog.setMessage("未查询到充值结果，是否继续查询？");
                        dialog.setLeftButton(R.string.cancel);
                        dialog.setRightButton("查询充值结果", new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                payOrderHelper.queryPayResult();
                            }
                        });
                        dialog.show();
                    }
                    queryRetried = true;
                } else {
                    showToast("充值失败，如有疑问请联系客服");
                }
            }

            @Override
            public void onQueryComplete() {

            }

            @Override
            public boolean isWxPaySupported() {
                return DripPay.isSupportWXPay(RechargeActivity2.this);
            }
        });
        browserFragment.setJsBridge(payOrderHelper);
        // Allowing state loss lets the page open even when the Migu URL arrives after the state
        // has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, browserFragment).commitAllowingStateLoss();
    }

    @Override
    public void onMigupayUrlStart() {

    }

    @Override
    public void onMigupayUrlSuccess(MiguPayUrlInfo miguPayUrlInfo) {
        String payUrl = miguPayUrlInfo.getPayUrl();
        // An empty URL leaves the screen without a page.
        if (!TextUtils.isEmpty(payUrl)) {
            rechargeUrl = payUrl;
            openRechargePage(payUrl);
        }
    }

    @Override
    public void onMigupayUrlFailed(IflyException e) {

    }

    @Override
    public void onMigupayUrlEnd() {

    }

    @Override
    public String getStatisticsPageName() {
        // The VT9 flow and the proprietary flow report different page names.
        if (PAY_VT9_TYPE.equals(payType)) {
            return "PAGE_MIGURECHARGE";
        } else {
            return "PAGE_RECHARGE";
        }

    }

    @Override
    public void finish() {
        // Sets RESULT_OK only after a successful recharge; otherwise the result is left as it was.
        if (payResultOk) {
            setResult(RESULT_OK);
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Same result rule as finish, for the back key.
        if (payResultOk) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    /**
     * 弹出登录提示
     */
    private void showLoginPrompt() {
        // Shows the prompt only to logged-out users; the statistics calls need an order with an
        // amount.
        if (!AppModule.getUserModule().isLogin()) {
            if (payOrderHelper != null && payOrderHelper.getOrder() != null && payOrderHelper.getOrder().amount != null) {
                PageStatistics.logLoginTipShown("PAGE_RECHARGE", payOrderHelper.getOrder().amount.money);
            }
            new AlertDialog(context).setMessage(getString(R.string.recharge_done_no_login_tips))
                    .setCenterButton(getString(R.string.go_login), new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppModule.getUserModule().login(RechargeActivity2.this, getLogBundle(), null, true);
                            if (payOrderHelper != null && payOrderHelper.getOrder() != null && payOrderHelper.getOrder().amount != null) {
                                PageStatistics.logLoginTipClicked("PAGE_RECHARGE", payOrderHelper.getOrder().amount.money);
                            }
                        }
                    }).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs a recharge-page view on each resume, whether the balance loads or fails.
        AppModule.getUserModule().queryBalanceInfo(true, new BalanceCallback() {

            @Override
            public void onBalanceLoaded(String jsCallback, BalanceInfo balanceInfo) {
                PayStatistics.logRechargeView(getPagePath(), getLogBundle());
            }

            @Override
            public void onBalanceError(String jsCallback, IflyException e) {
                PayStatistics.logRechargeView(getPagePath(), getLogBundle());
            }
        });
        // Runs once after a WeChat wap payment: it reloads the page, queries the result if an
        // order exists and then clears the flag.
        if (wapPaying) {
            if (browserFragment != null) {
                browserFragment.getWebView().loadUrl(rechargeUrl);
            }
            if (payOrderHelper != null && payOrderHelper.getOrder() != null) {
                payOrderHelper.queryPayResult();
            }
            wapPaying = false;
        }
    }

    @Override
    public String getStatisticsPageName2() {
        if (PAY_PROPRIETARY_TYPE.equals(payType)) {
            return getString(R.string.proprietary_recharge);
        }
        return null;
    }

    private void handlePayResult(int requestCode, int resultCode, RechargeOrder2 rechargeOrder) {

        // After an "alipay_wap" payment the web page is reloaded before the result is handled.
        if ("alipay_wap".equalsIgnoreCase(rechargeOrder.payChannel.channel) && browserFragment != null) {
            //刷新WebView
            WebView webView = browserFragment.getWebView();
            if (webView != null) {
                webView.loadUrl(rechargeUrl);
            }
        }

        // Only REQUEST_RECHARGE is handled. RESULT_OK marks success, shows the dialog and posts
        // the event, and any other code clears payResultOk.
        switch (requestCode) {
            case REQUEST_RECHARGE:
                if (resultCode == RESULT_OK) {
                    payResultOk = true;
                    showRechargeDialog(rechargeOrder);
                    EventBusManager.post(0, new RechargeSuccessEvent());
                } else {
                    payResultOk = false;
                }
                break;
            default:
                break;
        }
    }

    private void showRechargeDialog(RechargeOrder2 order) {
        // When the user closes the confirmation, showLoginPrompt runs and may ask them to log in.
        RechargeConfirmDialog rechargeConfirmDialog = new RechargeConfirmDialog((Activity) context, order);
        rechargeConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showLoginPrompt();
            }
        });
        rechargeConfirmDialog.show();
    }
}
