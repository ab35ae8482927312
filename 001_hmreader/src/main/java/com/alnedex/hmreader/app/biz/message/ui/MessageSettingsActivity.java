/*
 * Settings screen with three switches for book-update, gift-expiry and activity notifications. It
 * reads each stored preference from MessagePreferences when created, and writes a switch's new
 * state straight back to that same preference when the user flips it.
 */
package com.alnedex.hmreader.app.biz.message.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.iflytek.lab.widget.SwitchView;
import com.alnedex.hmreader.app.base.HMThemeBaseActivity;
import com.alnedex.hmreader.app.biz.message.MessagePreferences;
import com.alnedex.hmreader.lib_biz.message.R;

/**
 * Description: 消息设置页
 */

public class MessageSettingsActivity extends HMThemeBaseActivity {

    private NotificationSettingItem bookUpdateItem, giftExpireItem, receiveActivityItem;

    /**
     * Any extras in refer are copied onto the launch intent; a null refer starts the screen with
     * no extras.
     */
    public static void start(Context context, Bundle refer) {
        Intent intent = new Intent();
        if (refer != null) {
            intent.putExtras(refer);
        }
        intent.setClass(context, MessageSettingsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_biz_message_activity_message_settings);
        initViews();
    }

    private void initViews() {
        bookUpdateItem = (NotificationSettingItem) findViewById(R.id.book_update_notification);
        giftExpireItem = (NotificationSettingItem) findViewById(R.id.gift_expire_notification);
        receiveActivityItem = (NotificationSettingItem) findViewById(R.id.receive_activity_notification);
        // Runs before bindListeners, so the initial setChecked calls cannot reach a listener that
        // writes preferences.
        syncSwitches();
        bindListeners();
    }

    /**
     * Each switch mirrors exactly one preference, and the values are read only once, when the
     * screen is created.
     */
    private void syncSwitches() {
        boolean bookUpdateOpened = MessagePreferences.isBookUpdateNotification();
        boolean giftExpireOpened = MessagePreferences.isGiftExpireNotification();
        boolean receiveActivityOpened = MessagePreferences.isActivityNotification();
        bookUpdateItem.setChecked(bookUpdateOpened);
        giftExpireItem.setChecked(giftExpireOpened);
        receiveActivityItem.setChecked(receiveActivityOpened);
    }

    /**
     * There is no save step: every toggle is persisted at once. Leaving the screen keeps whatever
     * was last switched.
     */
    private void bindListeners() {
        bookUpdateItem.setOnCheckedChangeListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void switchState(SwitchView switchView, boolean isSwitchedOn) {
                MessagePreferences.setBookUpdateNotification(isSwitchedOn);
            }
        });
        giftExpireItem.setOnCheckedChangeListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void switchState(SwitchView switchView, boolean isSwitchedOn) {
                MessagePreferences.setGiftExpireNotification(isSwitchedOn);
            }
        });
        receiveActivityItem.setOnCheckedChangeListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void switchState(SwitchView switchView, boolean isSwitchedOn) {
                MessagePreferences.setActivityNotification(isSwitchedOn);
            }
        });
    }

}
