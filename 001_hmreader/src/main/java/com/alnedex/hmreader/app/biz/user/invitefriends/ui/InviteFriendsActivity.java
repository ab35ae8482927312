/*
 * Hosts the server's invite page in a BrowserFragment, and each time it is created records the
 * current moment as last seen, so later invite counts start from then.
 */
package com.alnedex.hmreader.app.biz.user.invitefriends.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.ActivityJumper;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.base.JumpCallback;
import com.alnedex.hmreader.app.biz.common.ui.BrowserFragment;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.app.biz.user.invitefriends.presenter.InviteCountPresenter;

/**
 * The invite-friends page (a web page of the server).
 */
public class InviteFriendsActivity extends HMBaseActivity {

    public static void startForTask(Activity activity, ActivityJumper jumper, JumpCallback callback, Bundle bundle) {
        Intent intent = new Intent(activity, InviteFriendsActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        jumper.jumpForTask(1026, intent, callback);
    }

    @Override
    protected String getStatisticsPageName() {
        return "PAGE_INVITE_FRIENDS";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);
        String title = getString(R.string.d1_invite_friends);
        setTitle(title);
        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragment, and adding another would stack two browsers.
        if (savedInstanceState == null) {
            BrowserFragment fragment = BrowserFragment.newInstance(title, AppConfig.getPageUrl("invite.html"), getLogBundle());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, fragment).commitAllowingStateLoss();
        }
        // Runs on every creation, recreation included, moving the last-seen time forward each
        // time.
        InviteCountPresenter.markSeen();
    }
}
