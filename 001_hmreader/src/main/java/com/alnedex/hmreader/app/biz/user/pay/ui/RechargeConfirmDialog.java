/*
 * Shows a one-button dialog that reports a finished recharge and the number of coins the given
 * order brought. The OK button only dismisses it.
 */
package com.alnedex.hmreader.app.biz.user.pay.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.biz.user.domain.RechargeOrder2;

/**
 * Tells the user that the recharge went through and how many coins it gave.
 */
public class RechargeConfirmDialog extends Dialog {

    /**
     * Read only in onCreate, so it must be set before the dialog is first shown.
     */
    private final RechargeOrder2 order;

    public RechargeConfirmDialog(Activity activity, RechargeOrder2 order) {
        super(activity);
        this.order = order;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay_result);
        ((TextView) findViewById(R.id.pay_result_title)).setText(R.string.d1_recharge_success);
        // A null order, or an order without an amount, shows 0 coins instead of failing. For
        // example, order.amount == null gives coin 0 in the message.
        int coin = order != null && order.amount != null ? order.amount.coin : 0;
        ((TextView) findViewById(R.id.pay_result_message)).setText(getContext().getString(R.string.d1_recharge_message, coin));
        findViewById(R.id.pay_result_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
