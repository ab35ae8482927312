/*
 * Dialog that tells the user the VIP order succeeded, naming the ordered product, and closes on
 * OK.
 */
package com.alnedex.hmreader.app.biz.user.vip.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.biz.user.domain.OpenVIPOrder;

/**
 * Tells the user that the VIP order went through.
 */
public class VipOrderDialog extends Dialog {

    /**
     * May be null; onCreate then shows an empty product name.
     */
    private final OpenVIPOrder order;

    public VipOrderDialog(Activity activity, OpenVIPOrder order) {
        super(activity);
        this.order = order;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay_result);
        ((TextView) findViewById(R.id.pay_result_title)).setText(R.string.d1_vip_open_success);
        // A null order or product name becomes "", so the formatted message never shows the text
        // "null".
        String name = order != null && order.productName != null ? order.productName : "";
        ((TextView) findViewById(R.id.pay_result_message)).setText(getContext().getString(R.string.d1_vip_open_message, name));
        findViewById(R.id.pay_result_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK only dismisses; nothing is reported back to the caller.
                dismiss();
            }
        });
    }
}
