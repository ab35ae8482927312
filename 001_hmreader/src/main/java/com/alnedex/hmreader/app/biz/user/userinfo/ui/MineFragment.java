/*
 * Runs the personal-account tab. It shows the user header (avatar, nickname, signature), the VIP
 * status, the balance rows, the reading preferences and the invite and message badges, and it
 * sends row clicks on to other screens. Data comes in through presenters and AppModule queries,
 * and their callbacks write straight into the view fields. Loading is spread across the lifecycle:
 * onViewCreated finds views, wires clicks and starts the invite-gift load; onStart and
 * onHiddenChanged reload balance, VIP, preferences and invite count; onResume redraws the header.
 * EventBus subscribers keep the night-mode switch, the new-voice row and the unread badge in step
 * with events posted elsewhere, while UserInfoAdapter holds badge state that setBubbleVisible maps
 * onto views.
 */
package com.alnedex.hmreader.app.biz.user.userinfo.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.iflytek.lab.eventbus.EventBusManager;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.handler.Dispatch;
import com.iflytek.lab.util.CommonUtils;
import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.event.VisitorLoginEvent;
import com.alnedex.hmreader.app.event.VoiceLibraryEvent;
import com.alnedex.hmreader.app.base.ActivityJumper;
import com.alnedex.hmreader.app.base.BackEventHandler;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.base.HMThemeBaseActivity;
import com.alnedex.hmreader.app.base.JumpCallback;
import com.alnedex.hmreader.app.bean.User;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.book.anchor.ui.MyVoiceListActivity;
import com.alnedex.hmreader.app.biz.book.readstat.BookFavorHelper;
import com.alnedex.hmreader.app.biz.book.readstat.BookReadStat;
import com.alnedex.hmreader.app.biz.common.ui.FeedBackActivity;
import com.alnedex.hmreader.app.biz.common.ui.SettingActivity;
import com.alnedex.hmreader.app.biz.config.ConfigFlags;
import com.alnedex.hmreader.app.biz.config.ConfigManager;
import com.alnedex.hmreader.app.biz.config.ReadConfig;
import com.alnedex.hmreader.app.biz.keepvoice.helper.KeepVoiceHelper;
import com.alnedex.hmreader.app.biz.message.UnreadMessagesEvent;
import com.alnedex.hmreader.app.biz.nightmode.NightModeManager;
import com.alnedex.hmreader.app.biz.nightmode.event.SkinChangedEvent;
import com.alnedex.hmreader.app.biz.oppact.launch.OppActHelper;
import com.alnedex.hmreader.app.biz.update.domain.UpdateMsg;
import com.alnedex.hmreader.app.biz.user.log.UserBehaviorLogger;
import com.alnedex.hmreader.app.biz.user.domain.BalanceInfo;
import com.alnedex.hmreader.app.biz.user.domain.InviteFriendsActivityInfo;
import com.alnedex.hmreader.app.biz.user.domain.InviteFriendsCountInfo;
import com.alnedex.hmreader.app.biz.user.domain.VipStatus;
import com.alnedex.hmreader.app.biz.user.download.ui.DownloadManagerActivity;
import com.alnedex.hmreader.app.biz.user.invitefriends.presenter.InviteCountPresenter;
import com.alnedex.hmreader.app.biz.user.invitefriends.presenter.InviteFriendsPresenter;
import com.alnedex.hmreader.app.biz.user.invitefriends.stat.InviteFriendsStat;
import com.alnedex.hmreader.app.biz.user.invitefriends.view.InviteCountView;
import com.alnedex.hmreader.app.biz.user.invitefriends.view.InviteFriendsView;
import com.alnedex.hmreader.app.biz.user.invitefriends.ui.InviteFriendsActivity;
import com.alnedex.hmreader.app.biz.user.pay.callback.BalanceCallback;
import com.alnedex.hmreader.app.biz.user.pay.ui.MineAccountActivity;
import com.alnedex.hmreader.app.biz.user.pay.ui.RechargeActivity2;
import com.alnedex.hmreader.app.biz.user.readpreferences.presenter.ReadPreferencesPresenter;
import com.alnedex.hmreader.app.biz.user.readpreferences.view.ReadPreferencesView;
import com.alnedex.hmreader.app.biz.user.readpreferences.ui.ReadPreferencesActivity;
import com.alnedex.hmreader.app.biz.user.userinfo.adapter.UserInfoAdapter;
import com.alnedex.hmreader.app.biz.user.userinfo.presenter.UserInfoPresenter;
import com.alnedex.hmreader.app.biz.user.userinfo.view.MineView;
import com.alnedex.hmreader.app.biz.user.vip.callback.VipOpenCallback;
import com.alnedex.hmreader.app.biz.user.vip.callback.VipQueryCallback;
import com.alnedex.hmreader.common.util.AppInitializer;
import com.alnedex.hmreader.common.util.PageStatistics;
import com.alnedex.hmreader.common.util.image.AvatarLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements MineView so the UserInfoAdapter built with this fragment has a view to report to.
 * showToast, getLogBundle, startPlay, hideToolBar and getPagePath are not declared here and come
 * from the supertypes.
 */
public class MineFragment extends BackEventHandler implements MineView {
    /**
     * Title bar whose top margin adjustTitleMargin sets to the status-bar height when the
     * immersive status bar flag is on.
     */
    RelativeLayout titleBar;
    /**
     * Clone-voice row text that switches between the grey default prompt and the theme-colored
     * completion text. It is written by refreshVisibility, onNewVoiceEvent and onMyVoiceClick.
     */
    private TextView cloneVoiceView;
    /**
     * Unread-message badge: setBubbleVisible with id 3 toggles it, and updateMessageBubble sets
     * its text.
     */
    private TextView messageBubble;
    /**
     * Shows the space-prefixed preference labels built in loadReadPreferences, or empty text when
     * the list is empty.
     */
    private TextView readPreferencesView;
    RelativeLayout readPreferencesRow;
    RelativeLayout feedbackRow;
    /**
     * Gift badge on the invite row; its image and visibility follow the inviter gift type in
     * initInviteFriends.
     */
    private ImageView inviteBubble;
    /**
     * Invite counter whose text also acts as state, because a zero count hides it only while the
     * text is blank.
     */
    private TextView inviteCountView;

    /**
     * Created only in initUserInfoPresenter, which only refreshVisibility calls. refreshUserInfo
     * dereferences it in its update-check branch, so refreshVisibility must run before the first
     * refreshUserInfo.
     */
    private UserInfoPresenter userInfoPresenter;
    /**
     * Created in onViewCreated and detached in onDestroy, which null-checks it.
     */
    private InviteFriendsPresenter inviteFriendsPresenter;
    /**
     * Created in onViewCreated but loaded only from onStart and onHiddenChanged, each time with
     * the argument "0".
     */
    private InviteCountPresenter inviteCountPresenter;

    View voiceEntry;
    View shopEntry;
    View hiddenEntry;
    RelativeLayout readEntry;
    RelativeLayout feedbackEntry;
    RelativeLayout settingsEntry;
    /**
     * Red dot on the voice row, shown together with the theme-colored clone-voice text.
     */
    ImageView newVoiceDot;
    SimpleDraweeView avatarView;
    SimpleDraweeView avatarBackground;
    TextView nicknameView;
    TextView personalityView;
    TextView loginHintView;
    TextView balanceView;
    View vt9Row;
    View voucherRow;
    TextView vt9BalanceView;
    TextView voucherBalanceView;
    View messageRow;
    View balanceRow;
    View balanceDetailRow;
    RelativeLayout vipLayout;
    /**
     * Its selected state mirrors ReadConfig.isNightMode, and only refreshNightModeState sets it.
     */
    View nightModeSwitch;
    TextView nightModeLabel;

    TextView openVipButton;

    TextView vipTimeView;
    ImageView vipExpiredTips;

    /**
     * Turns the VIP renew and expiry times, which updateVipStatus wraps in Date as milliseconds,
     * into year-month-day text.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    ImageView vipLogo;

    /**
     * Last non-null status passed to updateVipStatus; a failed query leaves the previous value in
     * place.
     */
    VipStatus vipStatus;

    /**
     * Callers get a MineFragmentImpl, which the return type requires to be a subclass of this
     * class.
     */
    public static MineFragment newInstance() {
        return new MineFragmentImpl();
    }

    /**
     * Applies the feature flag to the read, voice, shop and feedback entries, and always hides the
     * balance row and the hidden entry. It then creates the user-info presenter before
     * refreshUserInfo needs it, sets the clone-voice row from the voice module's new-voice flag,
     * and wires the night-mode switch.
     */
    void refreshVisibility() {
        readEntry.setVisibility(ConfigManager.isFeatureEnabled() ? View.VISIBLE : View.GONE);
        voiceEntry.setVisibility(ConfigManager.isFeatureEnabled() ? View.VISIBLE : View.GONE);
        shopEntry.setVisibility(ConfigManager.isFeatureEnabled() ? View.VISIBLE : View.GONE);
        feedbackEntry.setVisibility(ConfigManager.isFeatureEnabled() ? View.VISIBLE : View.GONE);
        balanceRow.setVisibility(View.GONE);
        hiddenEntry.setVisibility(View.GONE);
        // Must come before refreshUserInfo on the next line, whose else branch calls
        // userInfoPresenter.checkUpdate.
        initUserInfoPresenter();
        adjustTitleMargin();
        refreshUserInfo();

        if (AppModule.getVoiceModule().hasNewVoice()) {
            newVoiceDot.setVisibility(View.VISIBLE);
            // Same state that onNewVoiceEvent sets; onMyVoiceClick restores the else branch's
            // look.
            userInfoAdapter.refreshBubble(4);
            cloneVoiceView.setTextColor(getResources().getColor(R.color.theme_color));
            cloneVoiceView.setText("你的智能主播已制作完成");
        } else {
            newVoiceDot.setVisibility(View.GONE);
            cloneVoiceView.setTextColor(getResources().getColor(R.color.gray_9));
            cloneVoiceView.setText("复刻我的声音");
        }

        //settings
        settingsEntry.setVisibility(View.VISIBLE);
        // Toggles on the theme string. A theme of "night" goes back to ReadConfig's default theme
        // and day mode, and anything else switches to night. The second argument to
        // reportNightMode is 0 for day and 1 for night. The switch's selected state is not touched
        // here; refreshNightModeState sets it from onSkinChanged.
        nightModeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ReadConfig.getTheme().equals("night")) {
                    ReadConfig.setTheme(ReadConfig.getDefaultTheme());
                    NightModeManager.getInstance().enableDayMode();
                    BookReadStat.reportNightMode(false, 0);
                } else {
                    ReadConfig.setTheme("night");
                    NightModeManager.getInstance().enableNightMode();
                    BookReadStat.reportNightMode(false, 1);
                }
            }
        });
        // onSkinChanged is not sticky, so the switch's starting state has to be set here.
        refreshNightModeState();
    }

    /**
     * Reads night mode through ReadConfig.isNightMode with the current context, rather than by
     * comparing the theme string the way the click handler does. Both branches clear the label
     * text.
     */
    private void refreshNightModeState() {
        if (ReadConfig.isNightMode(getContext())) {
            nightModeSwitch.setSelected(true);
            nightModeLabel.setText("");
        } else {
            nightModeSwitch.setSelected(false);
            nightModeLabel.setText("");
        }
    }

    /**
     * Delivered on the main thread because it touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSkinChanged(SkinChangedEvent event) {
        refreshNightModeState();
    }

    /**
     * The update callback raises bubble 2 when the presenter reports an update. When there is no
     * update, the bubble is left as it is.
     */
    private void initUserInfoPresenter() {
        userInfoPresenter = new UserInfoPresenter();
        userInfoPresenter.attachView(new UserInfoPresenter.UpdateCallback() {
            @Override
            public void onUpdateAvailable(UpdateMsg msg) {
                userInfoAdapter.refreshBubble(2);
            }

            @Override
            public void onUpdateNone() {

            }
        });
    }

    private UserInfoAdapter userInfoAdapter;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cloneVoiceView = (TextView) view.findViewById(R.id.clone_my_voice_tv);
        userInfoAdapter = new UserInfoAdapter(this);
        readPreferencesView = (TextView) view.findViewById(R.id.read_preferences_des_tv);
        vipLayout = (RelativeLayout) view.findViewById(R.id.layout_vip);
        // When offline it shows a toast and sends no request. The open-VIP result callback is
        // empty, so VIP text changes only on the next loadBalanceAndVip.
        vipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!IflyHelper.isConnectNetwork(getActivity())) {
                    showToast(getString(R.string.network_not_available));
                    return;
                }
                AppModule.getUserModule().openVIP((HMBaseActivity) getActivity(), new VipOpenCallback() {
                    @Override
                    public void onResult(int vipStatus) {

                    }
                }, "2", getLogBundle());
            }
        });
        // setBubbleVisible treats id 1 as a no-op, so this call needs no view looked up yet.
        userInfoAdapter.refreshBubble(1);
        messageBubble = (TextView) view.findViewById(R.id.message_bubble);
        userInfoAdapter.refreshBubble(3);
        vipTimeView = (TextView) view.findViewById(R.id.vip_time_tv);
        vipExpiredTips = (ImageView) view.findViewById(R.id.vip_expired_tips_tv);
        openVipButton = (TextView) view.findViewById(R.id.open_vip_btn);
        openVipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!IflyHelper.isConnectNetwork(getActivity())) {
                    showToast(getString(R.string.network_not_available));
                    return;
                }
                openVip();
            }
        });
        vipLogo = (ImageView) view.findViewById(R.id.vip_logo);
        vipLogo.setVisibility(View.GONE);
        titleBar = (RelativeLayout) view.findViewById(R.id.title);
        // Page entry is logged here for the first display and again in onHiddenChanged each time
        // the tab is shown.
        UserBehaviorLogger.logPageEnter((HMBaseActivity) getActivity());
        // Ids 1 and 9 here and 7 below. onDestroyView unregisters 1, and onDestroy unregisters 9,
        // 7 and the 0 that onStart registers.
        EventBusManager.register(this, 1, 9);
        EventBusManager.register(this, 7);
        readPreferencesRow = (RelativeLayout) view.findViewById(R.id.layout_read_preferences);
        readPreferencesRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the source "2" before the preferences screen starts, so that screen can
                // read it.
                BookFavorHelper.recordFrom("2");
                ReadPreferencesActivity.startActivity(getContext());
            }
        });
        feedbackRow = (RelativeLayout) view.findViewById(R.id.layout_feedback);
        feedbackRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens feedback through the hosting ActivityJumper; a RESULT_OK return shows the
                // success toast.
                FeedBackActivity.startActivityForTask(getContext(), (ActivityJumper) getActivity(), new JumpCallback() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                            showToast(getString(R.string.feed_success));
                        }
                    }
                }, getString(R.string.setting_feedback), "", getLogBundle());
            }
        });
        inviteBubble = (ImageView) view.findViewById(R.id.invite_friends_bubble);
        inviteCountView = (TextView) view.findViewById(R.id.invite_count_tv);
        initInviteFriends();
        initInviteCount();
    }

    /**
     * Shows or hides the invite gift badge from the inviter gift type, and loads once per view
     * creation.
     */
    private void initInviteFriends() {
        inviteFriendsPresenter = new InviteFriendsPresenter();
        inviteFriendsPresenter.attachView(new InviteFriendsView() {
            @Override
            public void onInviteInfo(InviteFriendsActivityInfo info) {
                Logging.d("alice", "alice info = " + info);
                if (info != null) {
                    // Type 4 shows the badge with the VIP gift image. Type 2 shows it with
                    // whatever image it already has. Any other type, a null info or an error hides
                    // it.
                    if (info.inviterGiftType == 4) {
                        inviteBubble.setVisibility(View.VISIBLE);
                        inviteBubble.setImageResource(R.drawable.invite_friends_gift_vip);
                    } else if (info.inviterGiftType == 2) {
                        inviteBubble.setVisibility(View.VISIBLE);
                    } else {
                        inviteBubble.setVisibility(View.GONE);
                    }
                } else {
                    if (inviteBubble != null) {
                        inviteBubble.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onInviteError(String message) {
                Logging.d("alice", "alice message = " + message);
                if (inviteBubble != null) {
                    inviteBubble.setVisibility(View.GONE);
                }
            }
        });
        inviteFriendsPresenter.load();
    }

    /**
     * Only wires the callback; the load itself happens in onStart and onHiddenChanged.
     */
    private void initInviteCount() {
        inviteCountPresenter = new InviteCountPresenter();
        inviteCountPresenter.attachView(new InviteCountView() {
            @Override
            public void onInviteCount(InviteFriendsCountInfo countInfo) {
                // A positive total such as 3 shows "3". A zero or null result hides the badge only
                // if its text is already blank, so a count shown earlier stays until onInviteClick
                // clears it. Errors change nothing.
                if (countInfo != null && countInfo.total > 0) {
                    inviteCountView.setVisibility(View.VISIBLE);
                    inviteCountView.setText(String.valueOf(countInfo.total));
                } else {
                    if (StringUtils.isBlank(inviteCountView.getText().toString())) {
                        inviteCountView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onInviteCountError(String message) {

            }
        });
    }

    @Override
    public void btnPlayFragment() {
        startPlay(R.drawable.audio_animation_other);
    }

    /**
     * Used by the open-VIP button after its own network check. As with the VIP layout click, the
     * result is ignored.
     */
    private void openVip() {
        AppModule.getUserModule().openVIP((HMBaseActivity) getContext(), new VipOpenCallback() {
            @Override
            public void onResult(int score) {

            }
        }, "2", getLogBundle());
    }

    /**
     * Clears adapter bubble 3 and then refreshes it. onMessageClick runs this before opening the
     * message center.
     */
    private void clearVoiceTag() {
        userInfoAdapter.clearBubble(3);
        userInfoAdapter.refreshBubble(3);
    }

    /**
     * Draws the header from the user module. Logged-in users get their avatar, nickname or masked
     * phone, and signature; logged-out users get the default avatar, the tab title and the login
     * hint. It then sets the update badge, either from cached update info or by asking the
     * presenter.
     */
    private void refreshUserInfo() {
        boolean isLogin = AppModule.getUserModule().isLogin();
        User user = AppModule.getUserModule().getUser();
        if (isLogin) {
            // Three avatar sources: a blank value uses the bundled default, a value without an
            // http prefix is resolved against the avatar host, and an http value is used as is.
            if (StringUtils.isBlank(user.getUserAvatar())) {
                Uri uri = Uri.parse("res://" + IflyHelper.getPackageName() + "/" + R.drawable.default_avatar);
                avatarView.setImageURI(uri);
                loadAvatar(uri.toString());
            } else {
                if (!user.getUserAvatar().startsWith("http")) {
                    avatarView.setImageURI(user.absoluteAvatarUrl(ConfigManager.getAvatarHost()));
                } else {
                    avatarView.setImageURI(user.getUserAvatar());
                }
            }
            if (nicknameView.getVisibility() == View.GONE) {
                nicknameView.setVisibility(View.VISIBLE);
            }
            String userNickName = user.getUserNickName();
            // A literal "null" string is treated the same as a missing nickname.
            if (!TextUtils.isEmpty(userNickName) && !"null".equals(userNickName)) {
                nicknameView.setText(userNickName);
            } else {
                // Without a nickname, accounts with no third-party platform name show the masked
                // phone, or the tab title when the phone is blank. Third-party accounts always
                // show the tab title.
                if (StringUtils.isEmpty(user.getThirdPartyPlatformName())) {
                    String phoneNum = user.getPhoneNum();
                    String tabMine = getString(R.string.tab_mine);
                    if (StringUtils.isBlank(phoneNum)) {
                        phoneNum = tabMine;
                    } else {
                        // Keeps the first three characters and those from index 7 to 10. For
                        // example, "12345678901" becomes "123****8901".
                        phoneNum = StringUtils.substring(phoneNum, 0, 3) + "****" + StringUtils.substring(phoneNum, 7, 11);
                    }
                    nicknameView.setText(phoneNum);
                } else {

                    nicknameView.setText(getString(R.string.tab_mine));
                }
            }
            personalityView.setVisibility(View.VISIBLE);
            String userPersonality = user.getUserPersonality();
            if (!TextUtils.isEmpty(userPersonality) && !"null".equals(userPersonality)) {
                personalityView.setText(userPersonality);
            } else {
                personalityView.setText(getString(R.string.edit_personality));
            }
            loginHintView.setVisibility(View.GONE);
            // Second pass over the same avatar rules, which fills the background view through
            // loadAvatar; the blank case already did this above.
            if (StringUtils.isBlank(user.getUserAvatar())) {
                // the default avatar is loaded above
            } else if (!user.getUserAvatar().startsWith("http")) {
                loadAvatar(user.absoluteAvatarUrl(ConfigManager.getAvatarHost()));
            } else {
                loadAvatar(user.getUserAvatar());
            }
        } else {
            // Logged-out path. The login hint is shown and the default avatar fills both the
            // avatar and the background views.
            loginHintView.setVisibility(View.VISIBLE);
            nicknameView.setText(getString(R.string.tab_mine));
            Uri uri = Uri.parse("res://" + getActivity().getPackageName() + "/" + R.drawable.default_avatar);
            avatarView.setImageURI(uri);
            loadAvatar(uri.toString());
        }
        // If the cached update info has a higher version code than the installed app, the badge is
        // raised directly. Otherwise the presenter checks, and it raises bubble 2 through its
        // callback.
        if (AppInitializer.updateInfo != null && AppInitializer.updateInfo.getUpdateVersionCode() > IflyHelper.getVersionCode()) {
            userInfoAdapter.refreshBubble(2);
        } else {
            userInfoPresenter.checkUpdate();
        }
    }

    /**
     * Reloads the account data each time the fragment starts; onHiddenChanged repeats these loads
     * for hide/show switches.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Balance and VIP queries run only while the feature flag is on.
        if (ConfigManager.isFeatureEnabled()) {
            loadBalanceAndVip();
        }
        loadReadPreferences();
        // Id 0 is unregistered in onDestroy.
        EventBusManager.register(this, 0);

        inviteCountPresenter.load("0");
    }

    /**
     * Unregisters from EventBus and detaches the presenters.
     */
    @Override
    public void onDestroy() {
        EventBusManager.unregister(this, 0, 9);
        EventBusManager.unregister(this, 7);
        super.onDestroy();
        // The null checks cover presenters that were never created, for example userInfoPresenter
        // when refreshVisibility has not run.
        if (userInfoPresenter != null) {
            userInfoPresenter.detachView();
        }
        if (inviteFriendsPresenter != null) {
            inviteFriendsPresenter.detachView();
        }
        if (inviteCountPresenter != null) {
            inviteCountPresenter.detachView();
        }
    }

    /**
     * Does nothing once the fragment is detached. A null status, which is how query errors arrive,
     * resets the row to the plain non-VIP look.
     */
    private void updateVipStatus(VipStatus status, IflyException error) {
        if (isAdded()) {
            boolean isLogin = AppModule.getUserModule().isLogin();
            if (status != null) {
                vipStatus = status;
                // Active VIP with auto-renew shows the renew date. Without auto-renew it shows the
                // expiry date and the renew label, and the expired tip appears unless the detail
                // status is also open.
                if (status.status == VipStatus.IS_VIP_DETAIL_STATUS_OPEN) {
                    //vip
                    if (isLogin) {
                        // The logo becomes visible only for a logged-in user, but its image is set
                        // either way.
                        vipLogo.setVisibility(View.VISIBLE);
                    }
                    vipLogo.setImageResource(R.mipmap.vip_logo);
                    if (status.isAutoRenew()) {
                        Date date = new Date(status.renewTime);
                        String dateStr = dateFormat.format(date);
                        vipTimeView.setText(String.format(getString(R.string.vip_renew_time), dateStr));
                    } else {
                        Date date = new Date(status.expireTime);
                        String dateStr = dateFormat.format(date);
                        vipTimeView.setText(String.format(getString(R.string.vip_expire_time), dateStr));
                        if (status.detailStatus == VipStatus.IS_VIP_DETAIL_STATUS_OPEN) {
                            openVipButton.setText(getString(R.string.renew_vip));
                            vipExpiredTips.setVisibility(View.GONE);
                        } else {
                            openVipButton.setText(getString(R.string.renew_vip));
                            vipExpiredTips.setVisibility(View.VISIBLE);
                        }
                    }
                    return;
                } else if (status.detailStatus == VipStatus.NOT_VIP_EXPIRED) {
                    //非VIP，已过期
                    if (isLogin) {
                        vipLogo.setVisibility(View.VISIBLE);
                    }
                    vipLogo.setImageResource(R.mipmap.expired_vip_logo);
                    Date date = new Date(status.expireTime);
                    String dateStr = dateFormat.format(date);
                    vipTimeView.setText(String.format(getString(R.string.vip_expired_time), dateStr));
                    openVipButton.setText(getString(R.string.renew_vip));
                    vipExpiredTips.setVisibility(View.GONE);
                } else {
                    //非VIP
                    vipTimeView.setText(R.string.mine_vip_tips);
                    vipExpiredTips.setVisibility(View.GONE);
                    vipLogo.setVisibility(View.GONE);
                    openVipButton.setText(getString(R.string.open_vip));
                }
            } else {
                //非VIP 接口异常
                vipTimeView.setText(R.string.mine_vip_tips);
                vipExpiredTips.setVisibility(View.GONE);
                vipLogo.setVisibility(View.GONE);
                openVipButton.setText(getString(R.string.open_vip));
            }
        }
    }

    /**
     * Ignored when detached or when the balance is null. Otherwise it shows the main balance and
     * decides the vt9 and voucher rows separately.
     */
    public void showBalanceInfo(BalanceInfo userBalance) {
        if (isAdded() && userBalance != null) {
            balanceDetailRow.setVisibility(View.VISIBLE);
            showBalance(userBalance.balance);
            boolean isLogin = AppModule.getUserModule().isLogin();
            boolean isVT9Acc = AppModule.getUserModule().isVT9Account();
            float vt9Balance = userBalance.vt9Balance;
            // The vt9 balance appears only for a logged-in vt9 account running inside the package
            // that isGgreadApp checks for.
            if (isLogin && isVT9Acc && isGgreadApp()) {
                showVt9Balance(vt9Balance);

            } else {
                hideVt9Balance();
            }

            int vouBalance = userBalance.vouBalance;
            // -1 marks "no voucher data" and hides the row; every other value, including 0, is
            // shown.
            if (vouBalance != -1) {
                showVoucherBalance(vouBalance);
            } else {
                hideVoucherBalance();
            }
        }
    }

    /**
     * Reached through a UI-thread post from the balance error callback. It hides the detail row
     * and shows a balance of 0.
     */
    public void onBalanceFailed(IflyException iflyException) {
        if (balanceDetailRow != null) {
            balanceDetailRow.setVisibility(View.GONE);
        }
        showBalance(0);
        Logging.e("bob", "onQueryUserBalanceFailed IflyException = " + iflyException);
    }

    /**
     * Fills the pay_now_balance format string with the integer balance.
     */
    private void showBalance(int balance) {
        if (balanceView != null) {
            balanceView.setText(getString(R.string.pay_now_balance, balance));
        }
    }

    private void showVt9Balance(float balance) {
        vt9Row.setVisibility(View.VISIBLE);
        vt9BalanceView.setVisibility(View.VISIBLE);
        // Fills the format string with a float, unlike the integer main and voucher balances.
        vt9BalanceView.setText(getString(R.string.pay_vt9_now_balance,
                balance));
    }

    private void hideVt9Balance() {
        vt9Row.setVisibility(View.GONE);
        vt9BalanceView.setVisibility(View.GONE);
    }

    private void showVoucherBalance(int balance) {
        voucherRow.setVisibility(View.VISIBLE);
        voucherBalanceView.setVisibility(View.VISIBLE);
        voucherBalanceView.setText(getString(R.string.mine_account_voucher, balance));
    }

    private void hideVoucherBalance() {
        voucherBalanceView.setVisibility(View.GONE);
        voucherRow.setVisibility(View.GONE);
    }

    /**
     * Loads into avatarBackground, not avatarView, with 25 as the loader's extra argument.
     */
    private void loadAvatar(String avatarUrl) {
        AvatarLoader.load(getActivity(), avatarUrl, avatarBackground, 25);
    }

    /**
     * Public entry point that only redraws the header.
     */
    public void refresh() {
        refreshUserInfo();
    }

    /**
     * Logged-in users open their profile screen. Otherwise login starts, and a RESULT_OK return
     * launches OppActHelper with type 5 and this page's name.
     */
    public void onAvatarClick() {
        if (AppModule.getUserModule().isLogin()) {
            MineInformationActivity.start(getActivity());
        } else {
            HMBaseActivity activity = (HMBaseActivity) getActivity();
            // Login needs a live activity, so a missing, finishing or destroyed one ends the click
            // here.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            AppModule.getUserModule().loginAndModifyUserInfo(activity, null, new JumpCallback() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    if (resultCode == Activity.RESULT_OK) {
                        OppActHelper.launch(getContext(), 5, getStatisticsPageName2(), data, null);
                    }
                }
            });
        }
    }

    /**
     * Only logs the event; it does not redraw the header.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginSuccessEvent(VisitorLoginEvent event) {
        Logging.d("MineFragment", "onLoginSuccessEvent event=" + event);
    }

    /**
     * Sticky, so under EventBus a VoiceLibraryEvent posted before registration is still delivered
     * when this fragment registers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onNewVoiceEvent(VoiceLibraryEvent event) {
        Logging.d("MineFragment", "onNewVoiceEvent event=" + event);

        newVoiceDot.setVisibility(View.VISIBLE);
        userInfoAdapter.refreshBubble(4);
        cloneVoiceView.setTextColor(getResources().getColor(R.color.theme_color));
        cloneVoiceView.setText("你的智能主播已制作完成");
    }

    /**
     * Clears bubble 3 before leaving for the message center.
     */
    public void onMessageClick() {
        clearVoiceTag();
        HMBaseActivity activity = (HMBaseActivity) getActivity();
        AppModule.getMessageModule().gotoMessageCenter(activity, getLogBundle());
    }

    public void onBrowseHistoryClick() {
        BrowseHistoryActivity.start(getActivity());
        UserBehaviorLogger.logBrowseHistoryClick((HMBaseActivity) getActivity());
    }

    /**
     * Clears the count text so later zero results keep the badge hidden. The result callback is
     * empty, and the click is reported with this page's path.
     */
    public void onInviteClick() {
        inviteCountView.setText("");
        inviteCountView.setVisibility(View.GONE);
        InviteFriendsActivity.startForTask(getActivity(), (ActivityJumper)getActivity(), new JumpCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {

            }
        }, getLogBundle());
        InviteFriendsStat.report(getPagePath(), null, "");
    }

    public void onDownloadClick() {
        DownloadManagerActivity.start(getActivity());
        UserBehaviorLogger.logDownloadClick((HMBaseActivity) getActivity());
    }

    public void onSettingClick() {
        SettingActivity.start(getActivity());
    }


    /**
     * Statistics are reset before the network check, so the reset also happens when offline.
     */
    public void onAccountClick() {
        PageStatistics.reset();

        if (!IflyHelper.isConnectNetwork(getActivity())) {
            showToast(getString(R.string.network_not_available));
        } else {
            UserBehaviorLogger.logAccountClick((HMBaseActivity) getActivity());
            MineAccountActivity.start(getActivity());
        }

    }

    /**
     * Opens the voice list, clears the module's new-voice tag and restores the default row look,
     * then refreshes KeepVoiceHelper.
     */
    public void onMyVoiceClick() {
        MyVoiceListActivity.showMyVoice(getContext(), getLogBundle());
        AppModule.getVoiceModule().clearNewVoiceTag();
        newVoiceDot.setVisibility(View.GONE);
        cloneVoiceView.setTextColor(getResources().getColor(R.color.gray_9));
        cloneVoiceView.setText("复刻我的声音");

        KeepVoiceHelper.refresh();
    }

    public void onRechargeClick() {
        if (!IflyHelper.isConnectNetwork(getActivity())) {
            showToast(getString(R.string.network_not_available));
        } else {
            // Pauses page statistics and records a PAGE_MINE event before leaving for recharge.
            PageStatistics.pause();
            PageStatistics.recordEvent("PAGE_MINE", "NOACTIVITY");

            FragmentActivity activity = getActivity();
            // A null activity, or one that is not an HMBaseActivity, makes the click do nothing.
            if (activity != null && (activity instanceof HMBaseActivity)) {
                HMBaseActivity baseActivity = (HMBaseActivity) activity;
                UserBehaviorLogger.logRechargeClick(baseActivity);
                RechargeActivity2.recharge(baseActivity, baseActivity, new
                        JumpCallback() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        // A RESULT_OK return launches OppActHelper with type 7 and the host
                        // activity's page path.
                        if (resultCode == Activity.RESULT_OK) {
                            OppActHelper.launch(getContext(), 7,
                                    ((HMThemeBaseActivity)getContext()).getPagePath(),
                                    data, null);
                        }
                    }
                }, null);

            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            UserBehaviorLogger.logPageEnter((HMBaseActivity) getActivity());
            hideToolBar();
            if (ConfigManager.isFeatureEnabled()) {
                loadBalanceAndVip();
            }
            loadReadPreferences();
            inviteCountPresenter.load("0");
        }
    }

    @Override
    protected String getStatisticsPageName() {
        return "PAGE_MINE";
    }

    @Override
    public String getStatisticsPageName2() {
        // getString needs an attached fragment, so this returns null when detached.
        return isAdded() ? getString(R.string.tab_mine) : null;
    }


    @Override
    public void onResume() {
        super.onResume();
        refreshUserInfo();
    }

    /**
     * Compares the host package name with one fixed package name; showBalanceInfo uses this to
     * gate the vt9 row.
     */
    private boolean isGgreadApp() {
        return "com.iflytek.ggread".equals(getActivity().getPackageName());
    }

    /**
     * Starts the balance and VIP queries side by side. A balance error is re-posted to the UI
     * thread before onBalanceFailed touches views.
     */
    private void loadBalanceAndVip() {
        AppModule.getUserModule().queryBalanceInfo(true, new BalanceCallback() {
            @Override
            public void onBalanceLoaded(String dataSource, BalanceInfo userBalance) {
                showBalanceInfo(userBalance);
            }

            @Override
            public void onBalanceError(String dataSource, final IflyException iflyException) {
                Dispatch.getInstance().postByUIThread(new Runnable() {
                    @Override
                    public void run() {
                        onBalanceFailed(iflyException);
                    }
                });
            }
        });
        AppModule.getUserModule().isLogin();
        AppModule.getUserModule().queryVIPInfo(true, new VipQueryCallback() {
            @Override
            public void onSuccess(VipStatus vipStatus) {
                updateVipStatus(vipStatus, null);
            }

            @Override
            public void onError(IflyException e) {
                updateVipStatus(null, e);
                vipTimeView.setText("");
            }
        });

    }

    /**
     * Builds a new presenter on every call and loads it at once. The empty-preferences callback
     * leaves the text as it is.
     */
    private void loadReadPreferences() {
        ReadPreferencesPresenter preferencesPresenter = new ReadPreferencesPresenter();
        preferencesPresenter.attachView(new ReadPreferencesView() {
            @Override
            public void onPreferences(List<Integer> preferenceIds) {
                if (ListUtils.isEmpty(preferenceIds)) {
                    readPreferencesView.setText("");
                } else {
                    StringBuffer preferenceLabels = new StringBuffer();
                    // Each id adds a leading space and a label for ids 10, 20 and 30; any other id
                    // adds only the space. For example, [10, 30] gives " <male label> <publish
                    // label>".
                    for (Integer preferenceId : preferenceIds) {
                        preferenceLabels.append(" ");
                        if (preferenceId == 10) {
                            preferenceLabels.append(getString(R.string.d1_pref_male));
                        } else if (preferenceId == 20) {
                            preferenceLabels.append(getString(R.string.d1_pref_female));
                        } else if (preferenceId == 30) {
                            preferenceLabels.append(getString(R.string.d1_pref_publish));
                        }
                    }
                    // If every id was unknown, the text is only spaces and the old label is kept.
                    if (StringUtils.isNotBlank(preferenceLabels.toString())) {
                        readPreferencesView.setText(preferenceLabels.toString());
                    }
                }
            }

            @Override
            public void onPreferencesEmpty() {

            }
        });
        preferencesPresenter.load();
    }

    /**
     * Does nothing unless the immersive status bar flag is on. Below SDK 19 the top margin is 0;
     * otherwise it is the status-bar height, which pushes the title bar below the status bar.
     */
    public void adjustTitleMargin() {
        if (!ConfigFlags.isImmersiveStatusBar()) {
            return;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
        if (Build.VERSION.SDK_INT < 19) {
            params.setMargins(0, 0, 0, 0);
        } else {
            int statusBarHeight = CommonUtils.getStatusBarHeight(getContext());
            params.setMargins(0, statusBarHeight, 0, 0);
        }
        titleBar.setLayoutParams(params);
    }

    @Override
    public void setBubbleVisible(int bubble, boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        switch (bubble) {
            case 1:
                break;
            case 3:
                messageBubble.setVisibility(visibility);
                break;
            case 2:
                messageRow.setVisibility(visibility);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only id 1 is dropped here; the other ids stay registered until onDestroy.
        EventBusManager.unregister(this, 1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void updateMessageBubble(UnreadMessagesEvent event) {
        messageBubble.setText(event.unreadBundle.unreadCount);
    }
}
