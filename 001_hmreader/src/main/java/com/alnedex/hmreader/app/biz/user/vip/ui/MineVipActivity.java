/*
 * Hosts the membership purchase page as a web page inside a BrowserFragment and drives payment
 * through a VipPaymentBridge registered as that page's JS bridge. The bridge reports each order
 * stage to the OrderCallback built in onCreate: channel choice, pay info, order failure, success,
 * and status-query results. Pay info goes to the matching payment SDK, whose success callbacks
 * only ask the bridge to query the order status. That query then ends in onOrderSuccess or
 * onQueryFailed. Two flags shared by the callbacks and onResume track whether a query retry was
 * already offered and whether the page must reload after an external payment.
 */
package com.alnedex.hmreader.app.biz.user.vip.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.iflytek.drip.DripPay;
import com.iflytek.drip.entities.Charge;
import com.iflytek.drip.exception.DripPayException;
import com.iflytek.drip.listener.IPayListener;
import com.iflytek.lab.dialog.AlertDialog;
import com.iflytek.lab.eventbus.EventBusManager;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.widget.HMToast;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.event.OrderChangedEvent;
import com.alnedex.hmreader.app.base.ActivityJumper;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.base.JumpCallback;
import com.alnedex.hmreader.app.biz.common.ui.BrowserFragment;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.app.biz.converter.bridge.VipPaymentBridge;
import com.alnedex.hmreader.app.biz.oppact.launch.OppActHelper;
import com.alnedex.hmreader.app.biz.user.HuaweiPayHelper;
import com.alnedex.hmreader.app.biz.user.bundle.UserBundleFactory;
import com.alnedex.hmreader.app.biz.user.domain.OpenVIPOrder;
import com.alnedex.hmreader.app.biz.user.domain.PayOrderInfo;
import com.alnedex.hmreader.common.util.ExceptionHandler;

public class MineVipActivity extends HMBaseActivity {

    /**
     * Intent extra holding the caller's source tag. It is read once in onCreate into fromSource,
     * which is then passed to the payment bridge and to UserBundleFactory.prepare.
     */
    public static final String KEY_VIP_FROM = "key.vip.from";

    /**
     * Result code set when the "wxpay_wap" payment reports an error. Adding 1 to RESULT_FIRST_USER
     * keeps it apart from RESULT_OK and RESULT_CANCELED.
     */
    public static final int BUY_VIP_RESULT_FAILED = RESULT_FIRST_USER + 1;

    private BrowserFragment browserFragment;
    private VipPaymentBridge payBridge;
    /**
     * Becomes true after the first failed status query, so the next failure shows a final toast
     * instead of another retry prompt. It is reset whenever new pay info arrives.
     */
    private boolean queryRetried;
    /**
     * Set only for the "wxpay_wap" channel. onResume reloads the page once, re-queries the current
     * order and clears the flag.
     */
    private boolean reloadOnResume;
    private String vipUrl;

    private String fromSource;

    @Override
    protected String getStatisticsPageName() {
        return "PAGE_VIP";
    }

    @Override
    public String getStatisticsPageName2() {
        return getString(R.string.mine_vip);
    }

    /**
     * Starts the page through the jumper with request code 1024, so the callback gets whatever
     * result this activity sets. Extras from bundle are copied first, so a KEY_VIP_FROM inside
     * bundle is overwritten by from.
     */
    public static void startForTask(Activity activity, ActivityJumper jumper, JumpCallback callback, String from,
                                    Bundle bundle) {
        Intent intent = new Intent(activity, MineVipActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.putExtra(KEY_VIP_FROM, from);

        jumper.jumpForTask(1024, intent, callback);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because context need not be an Activity. The source tag is
     * fixed to "12".
     */
    public static void startFromNotification(Context context) {
        Intent intent = new Intent(context, MineVipActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(KEY_VIP_FROM, "12");
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mine_vip);

        Bundle bundle = getIntent().getExtras();
        // Without extras fromSource stays null, and the bridge and UserBundleFactory.prepare then
        // receive null.
        if (bundle != null) {
            fromSource = bundle.getString(KEY_VIP_FROM);
            Logging.d("vipdebug", "vipdebug vipfrom=" + fromSource);
        }

        // Kept in a field so onResume can reload the same page after the payment flow returns.
        vipUrl = AppConfig.getVipPageUrl();
        browserFragment = BrowserFragment.newInstance(getString(R.string.mine_vip), vipUrl, getLogBundle());

        // 支付对象
        payBridge = new VipPaymentBridge(getPagePath(), getLogBundle(), fromSource);
        payBridge.setOrderCallback(new VipPaymentBridge.OrderCallback() {
            @Override
            public void onChannelSelected(OpenVIPOrder order) {
                // Only "wxpay" and "wxpay_wap" get a reaction here. If DripPay reports support,
                // the loading dialog is shown; otherwise only a toast appears.
                if (null != order && null != order.channel) {
                    String channel = order.channel.channel;
                    if ("wxpay".equalsIgnoreCase(channel)
                            || "wxpay_wap".equalsIgnoreCase(channel)
                            ) {
                        if (isWxPayAvailable()) {
                            showLoadingDialog(false);
                        } else {
                            HMToast.show(MineVipActivity.this, getString(R.string.not_installed_wechat));
                        }
                    }
                }
            }

            @Override
            public void onPayInfo(OpenVIPOrder order, PayOrderInfo payInfo) {
                // A new payment starts a fresh retry cycle, so the next query failure may prompt
                // again.
                queryRetried = false;

                // order and order.channel are read without a null check here. This flag is set
                // even when payInfo is null, so onResume still reloads and re-queries.
                if ("wxpay_wap".equalsIgnoreCase(order.channel.channel)) {
                    reloadOnResume = true;
                }

                try {
                    if (payInfo != null) {
                        // Dispatch by channel: "hwpay_iap" goes to HuaweiPayHelper, and
                        // "wxpay_wap" goes to DripPay with paySign as the charge. Success in
                        // either only triggers queryOrderStatus; the final outcome arrives later
                        // through onOrderSuccess or onQueryFailed.
                        if ("hwpay_iap".equalsIgnoreCase(order.channel.channel)) {
                            HuaweiPayHelper.pay(payInfo, new HuaweiPayHelper.HuaweiPayCallback() {
                                @Override
                                public void onPaySuccess() {
                                    payBridge.queryOrderStatus();
                                }

                                @Override
                                public void onPayError(int errorCode) {
                                }
                            });
                        } else if ("wxpay_wap".equalsIgnoreCase(order.channel.channel)) {
                            DripPay.createPayment(MineVipActivity.this, Charge.from(payInfo.paySign),
                                    new IPayListener() {
                                        @Override
                                        public void onSuccess(Charge charge) {
                                            payBridge.queryOrderStatus();
                                        }

                                        @Override
                                        public void onCancel(Charge charge) {
                                            // Cancel and error set the activity result at once. A
                                            // later onOrderSuccess would replace it with
                                            // RESULT_OK.
                                            HMToast.show(MineVipActivity.this, getString(R.string.pay_cancel));
                                            UserBundleFactory.payCancelled(getPagePath(), getLogBundle(), order);
                                            setResult(RESULT_CANCELED);
                                        }

                                        @Override
                                        public void onError(Charge charge, String error, String errorCode) {
                                            HMToast.show(MineVipActivity.this, getString(R.string.recharge_fail_tips), 2);
                                            UserBundleFactory.payFailed(getPagePath(), getLogBundle(), order, error);
                                            setResult(BUY_VIP_RESULT_FAILED);
                                        }
                                    });
                        } else if ("mzpay_iap".equalsIgnoreCase(order.channel.channel)) {

                        }
                    }
                } catch (DripPayException e) {
                    // A DripPayException from the DripPay calls is only passed to
                    // ExceptionHandler. No toast is shown and no result is set.
                    ExceptionHandler.handle(e);
                }
            }

            @Override
            public void onOrderFailed(IflyException e) {
                String msg;
                // A null exception falls back to the generic order-creation-failed string.
                if (e != null) {
                    msg = e.getMessage();
                } else {
                    msg = getString(R.string.order_create_failed);
                }
                HMToast.show(MineVipActivity.this, msg);
            }

            @Override
            public void onLoadingDismiss() {
                hideLoadingDialog();
            }

            @Override
            public void onSyncing() {
                showToast("正在同步订单状态...");
            }

            @Override
            public void onOrderSuccess(OpenVIPOrder order, String tips) {

                browserFragment.getWebView().loadUrl(tips);

                // Dismissing the success dialog launches OppActHelper with 8, the page path and
                // this activity's intent.
                VipOrderDialog dialog = new VipOrderDialog(MineVipActivity.this, order);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        OppActHelper.launch(MineVipActivity.this, 8,
                                getPagePath(), getIntent(), null);
                    }
                });
                dialog.show();
                // Posts an OrderChangedEvent for EventBusManager subscribers and sets RESULT_OK
                // for the caller of startForTask.
                EventBusManager.post(0, new OrderChangedEvent(0));
                setResult(RESULT_OK);
            }

            @Override
            public void onQueryFailed(IflyException e) {
                // Failures are handled in two rounds. On the first, an error with code "8105"
                // opens a dialog whose right button queries again, and any other code shows
                // nothing. Either way queryRetried becomes true, so a second failure, for example
                // after pressing that button, only shows the final toast.
                if (!queryRetried) {
                    if (e != null && "8105".equalsIgnoreCase(e.getCode())) {
                        AlertDialog alertDialog = new AlertDialog(MineVipActivity.this);
                        alertDialog.setMessage("未查询到充值结果，是否继续查询？");
                        alertDialog.setLeftButton(R.string.cancel);
                        alertDialog.setRightButton("查询充值结果", new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                payBridge.queryOrderStatus();
                            }
                        });
                        alertDialog.show();
                    }
                    queryRetried = true;
                } else {
                    showToast("充值失败，如有疑问请联系客服");
                }
            }

            @Override
            public boolean isWxPayAvailable() {
                // The answer comes from DripPay's WX support check for this activity.
                return DripPay.isSupportWXPay(MineVipActivity.this);
            }

            @Override
            public void onEmpty() {

            }
        });
        // The bridge is set on the fragment before the transaction commits.
        // commitAllowingStateLoss lets the commit run even after state was saved.
        browserFragment.setJsBridge(payBridge);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, browserFragment).commitAllowingStateLoss();
        UserBundleFactory.prepare(this, fromSource);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Acts once per flag set. It reloads vipUrl, re-queries only if the bridge still holds an
        // order, then clears the flag so later resumes do nothing.
        if (reloadOnResume) {
            if (browserFragment != null) {
                browserFragment.getWebView().loadUrl(vipUrl);
            }
            if (payBridge != null && payBridge.getCurrentOrder() != null) {
                payBridge.queryOrderStatus();
            }
            reloadOnResume = false;
        }
    }

}
