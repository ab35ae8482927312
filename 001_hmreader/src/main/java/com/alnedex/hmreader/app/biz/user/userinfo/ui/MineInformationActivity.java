/*
 * Shows the current user's nickname and personality in editable fields, saves them through
 * UserManager, and signs the user out. Saving closes the screen only after the server accepts. A
 * failure leaves the screen open with the edits in place. Signing out drops the stored user, asks
 * UserManager to refresh, and closes without waiting.
 */
package com.alnedex.hmreader.app.biz.user.userinfo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.bean.User;
import com.alnedex.hmreader.app.biz.user.UserManager;

/**
 * The signed-in user's profile: nickname and personality, and signing out.
 */
public class MineInformationActivity extends HMBaseActivity {

    private EditText nicknameView;
    private EditText personalityView;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, MineInformationActivity.class));
    }

    @Override
    protected String getStatisticsPageName() {
        return "PAGE_USER_INFO";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_information);
        setTitle(R.string.d1_mine_information);
        nicknameView = (EditText) findViewById(R.id.info_nickname);
        personalityView = (EditText) findViewById(R.id.info_personality);
        // With no user the fields stay empty; the buttons are wired either way.
        User user = UserManager.getInstance().getUser();
        if (user != null) {
            nicknameView.setText(user.getUserNickName());
            personalityView.setText(user.getUserPersonality());
        }
        findViewById(R.id.info_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed, so "  abc " is sent as "abc" and input made only of
                // spaces is sent as an empty string.
                UserManager.getInstance().updateUser(nicknameView.getText().toString().trim(),
                        personalityView.getText().toString().trim(), new ActionCallback<User>() {
                            @Override
                            public void onResponse(User response) {
                                showToast(R.string.d1_saved);
                                finish();
                            }

                            @Override
                            public void onFailure(IflyException exception) {
                                showToast(R.string.network_not_available);
                            }
                        });
            }
        });
        findViewById(R.id.info_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user is deleted before refresh is called, so the refresh starts from the
                // signed-out state. refresh gets no callback, and finish does not wait for it.
                UserManager.getInstance().deleteUser();
                UserManager.getInstance().refresh(true, null);
                finish();
            }
        });
    }
}
