/*
 * Shows the account's balance and voucher balance and offers a way to top up. onCreate binds the
 * two text views and loads the balance once. The recharge button opens RechargeActivity2, and the
 * balance is loaded again whenever that screen returns, so the numbers follow any top-up. Both
 * loads go through the user module's queryBalanceInfo and fill the same two views.
 */
package com.alnedex.hmreader.app.biz.user.pay.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.base.JumpCallback;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.user.domain.BalanceInfo;
import com.alnedex.hmreader.app.biz.user.pay.callback.BalanceCallback;

/**
 * The user's account: balance and vouchers, and the way to recharge.
 */
public class MineAccountActivity extends HMBaseActivity {

    private TextView balanceView;
    private TextView voucherView;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, MineAccountActivity.class));
    }

    @Override
    protected String getStatisticsPageName() {
        return "PAGE_ACCOUNT";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_account);
        setTitle(R.string.d1_mine_account);
        balanceView = (TextView) findViewById(R.id.account_balance);
        voucherView = (TextView) findViewById(R.id.account_voucher);
        findViewById(R.id.account_recharge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result code is not checked, so the balance is reloaded after a cancelled
                // recharge too. getLogBundle passes this page's log values on to the recharge
                // screen.
                RechargeActivity2.recharge(MineAccountActivity.this, MineAccountActivity.this, new JumpCallback() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        loadBalance();
                    }
                }, getLogBundle());
            }
        });
        loadBalance();
    }

    private void loadBalance() {
        AppModule.getUserModule().queryBalanceInfo(true, new BalanceCallback() {
            @Override
            public void onBalanceLoaded(String dataSource, BalanceInfo balanceInfo) {
                balanceView.setText(getString(R.string.pay_now_balance, balanceInfo.balance));
                // A voucher balance of -1 hides the voucher line. Any other value, zero included,
                // shows it.
                voucherView.setVisibility(balanceInfo.vouBalance != -1 ? View.VISIBLE : View.GONE);
                voucherView.setText(getString(R.string.mine_account_voucher, balanceInfo.vouBalance));
            }

            @Override
            public void onBalanceError(String dataSource, IflyException e) {
                // On failure only the balance line changes. The voucher line keeps whatever it
                // showed before.
                balanceView.setText(R.string.network_not_available);
            }
        });
    }
}
