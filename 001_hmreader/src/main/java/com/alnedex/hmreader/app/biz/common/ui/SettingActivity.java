/*
 * Builds the settings screen in onCreate by binding each row to where its value lives. The
 * mobile-data checkbox is bound to a preference, the version label to the installed version name,
 * the update row to checkUpdate, and the server field to AppConfig's base URL. The checkbox is
 * written on every toggle and the server only on its save button; leaving the screen writes
 * nothing. checkUpdate runs the update check behind a loading dialog. It then shows a forced
 * dialog, an optional dialog, or an up-to-date message.
 */
package com.alnedex.hmreader.app.biz.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.PreferenceUtils;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.biz.common.callback.AppUpdateCallback;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.app.biz.update.UpdateDialogManager;
import com.alnedex.hmreader.app.biz.update.check.AppUpdateChecker;
import com.alnedex.hmreader.app.biz.update.domain.UpdateMsg;

/**
 * Settings: mobile-data warning before playing, the update check, the version, and the server
 * address the app talks to.
 */
public class SettingActivity extends HMBaseActivity {

    /**
     * Package-visible so that classes in this package read the same key. When the key has never
     * been written it counts as true, meaning warn.
     */
    static final String KEY_CELLULAR_WARNING = "warning_when_play_use_cellular";

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, SettingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c2_activity_setting);
        ((TextView) findViewById(R.id.title)).setText(R.string.c2_setting_title);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        CheckBox cellular = (CheckBox) findViewById(R.id.setting_cellular_warning);
        // An unset preference shows as checked, so the warning is on by default.
        cellular.setChecked(PreferenceUtils.getInstance().getBoolean(KEY_CELLULAR_WARNING, true));
        cellular.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved right away; this row has no separate save step.
                PreferenceUtils.getInstance().putBoolean(KEY_CELLULAR_WARNING, isChecked);
            }
        });

        ((TextView) findViewById(R.id.setting_version)).setText(getString(R.string.c2_setting_version, IflyHelper.getVersionName()));
        findViewById(R.id.setting_check_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUpdate();
            }
        });

        final EditText server = (EditText) findViewById(R.id.setting_server);
        // Shows the effective URL, with a trailing slash added, which may come from the system
        // property or the default rather than from the preference. Saving unchanged text therefore
        // writes that value into the preference.
        server.setText(AppConfig.getServerUrl());
        findViewById(R.id.setting_server_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = server.getText().toString().trim();
                if (okhttp3.HttpUrl.parse(url) != null) {
                    AppConfig.setServerUrl(url);
                    showToast(R.string.c2_setting_saved);
                } else {
                    showToast(R.string.c2_setting_bad_url);
                }
            }
        });
    }

    private void checkUpdate() {
        // Without a network no check is started and no loading dialog is shown.
        if (!IflyHelper.isConnectNetwork(this)) {
            showToast(R.string.network_not_available);
            return;
        }
        showLoadingDialog(true);
        new AppUpdateChecker(new AppUpdateCallback() {
            @Override
            public void onUpdateSuccess(UpdateMsg updateMsg) {
                hideLoadingDialog();
                // An update is offered only when the server's version code is above the installed
                // one. A null message, or an equal or lower code, counts as up to date: server 42
                // against installed 42 shows the latest message.
                if (updateMsg != null && updateMsg.getUpdateVersionCode() > IflyHelper.getVersionCode()) {
                    if (updateMsg.isFroceUpdate()) {
                        UpdateDialogManager.getInstance().showForcedUpdateDialog(SettingActivity.this, updateMsg);
                    } else {
                        UpdateDialogManager.getInstance().showUpdateDialog(SettingActivity.this, updateMsg, null);
                    }
                } else {
                    showToast(R.string.c2_setting_latest);
                }
            }

            @Override
            public void onUpdateFailure(IflyException e) {
                // Both outcomes hide the loading dialog first, so it is dismissed whichever way
                // the check ends.
                hideLoadingDialog();
                showToast(R.string.c2_setting_update_failed);
            }
        }).check();
    }
}
