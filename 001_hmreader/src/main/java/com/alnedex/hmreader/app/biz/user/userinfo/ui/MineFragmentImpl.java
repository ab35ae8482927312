/*
 * Builds the mine tab's view by hand. onCreateView inflates the layout, and onViewCreated looks up
 * each view into the fields MineFragment declares and attaches one click listener per entry. It
 * then hands over to the superclass and refreshes which rows are visible. Every field is assigned
 * before super.onViewCreated and refreshVisibility run. The listener helper maps a small entry
 * number to one of MineFragment's click handlers.
 */
package com.alnedex.hmreader.app.biz.user.userinfo.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.alnedex.hmreader.R;

/**
 * The mine tab with its views: inflates the layout, binds MineFragment's views and entries, then
 * sets the tab up (what a generated "_" class would do).
 */
public class MineFragmentImpl extends MineFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        voiceEntry = view.findViewById(R.id.layout_my_voice);
        shopEntry = view.findViewById(R.id.layout_voice_shop);
        hiddenEntry = view.findViewById(R.id.layout_hidden);
        // These casts throw ClassCastException if the layout changes a view's type, while the
        // untyped fields above accept any View.
        readEntry = (RelativeLayout) view.findViewById(R.id.layout_read_preferences);
        feedbackEntry = (RelativeLayout) view.findViewById(R.id.layout_feedback);
        settingsEntry = (RelativeLayout) view.findViewById(R.id.layout_settings);
        newVoiceDot = (ImageView) view.findViewById(R.id.new_voice_dot);
        avatarView = (SimpleDraweeView) view.findViewById(R.id.avatar);
        avatarBackground = (SimpleDraweeView) view.findViewById(R.id.avatar_background);
        nicknameView = (TextView) view.findViewById(R.id.nickname_tv);
        personalityView = (TextView) view.findViewById(R.id.personality_tv);
        loginHintView = (TextView) view.findViewById(R.id.login_hint_tv);
        balanceView = (TextView) view.findViewById(R.id.balance_tv);
        vt9Row = view.findViewById(R.id.layout_vt9);
        voucherRow = view.findViewById(R.id.layout_voucher);
        vt9BalanceView = (TextView) view.findViewById(R.id.vt9_balance_tv);
        voucherBalanceView = (TextView) view.findViewById(R.id.voucher_balance_tv);
        // Bubble 2 (app update) is the dot of the settings row.
        messageRow = view.findViewById(R.id.update_bubble);
        balanceRow = view.findViewById(R.id.layout_balance);
        balanceDetailRow = view.findViewById(R.id.layout_balance_detail);
        nightModeSwitch = view.findViewById(R.id.night_mode_switch);
        nightModeLabel = (TextView) view.findViewById(R.id.night_mode_tv);

        // Each number picks a handler in the switch below, so a row and its number must change
        // together. An id missing from the layout makes findViewById return null, and this call
        // then throws.
        onClick(view, R.id.layout_user, 0);
        onClick(view, R.id.layout_message, 1);
        onClick(view, R.id.layout_history, 2);
        onClick(view, R.id.layout_invite, 3);
        onClick(view, R.id.layout_download, 4);
        onClick(view, R.id.layout_settings, 5);
        onClick(view, R.id.layout_balance_detail, 6);
        onClick(view, R.id.layout_my_voice, 7);
        // Entry 8 has no case of its own and reaches onRechargeClick through default.
        onClick(view, R.id.recharge_btn, 8);

        super.onViewCreated(view, savedInstanceState);
        refreshVisibility();
    }

    /**
     * Wraps one view's clicks. entry is captured as final, so each listener keeps its own number:
     * for example, layout_history with 2 calls onBrowseHistoryClick. Any number outside 0 to 7
     * falls to onRechargeClick.
     */
    private void onClick(View root, int id, final int entry) {
        root.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (entry) {
                    case 0:
                        onAvatarClick();
                        break;
                    case 1:
                        onMessageClick();
                        break;
                    case 2:
                        onBrowseHistoryClick();
                        break;
                    case 3:
                        onInviteClick();
                        break;
                    case 4:
                        onDownloadClick();
                        break;
                    case 5:
                        onSettingClick();
                        break;
                    case 6:
                        onAccountClick();
                        break;
                    case 7:
                        onMyVoiceClick();
                        break;
                    default:
                        onRechargeClick();
                        break;
                }
            }
        });
    }
}
