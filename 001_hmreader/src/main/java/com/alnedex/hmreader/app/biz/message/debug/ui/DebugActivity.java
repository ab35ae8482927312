/*
 * Builds a small debug screen entirely in code: a selectable line showing the push registration
 * id, and two buttons that both hand their work to the message module.
 */
package com.alnedex.hmreader.app.biz.message.debug.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnedex.hmreader.app.base.HMThemeBaseActivity;
import com.alnedex.hmreader.app.bean.Message;
import com.alnedex.hmreader.app.biz.AppModule;
import com.umeng.message.PushAgent;

/**
 * 消息调试页: shows the push device token, sends a test in-app message through the message module and opens the
 * message settings.
 */
public class DebugActivity extends HMThemeBaseActivity {

    /**
     * A plain start with no extras; nothing is read from the intent.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, DebugActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView tokenView = new TextView(this);
        tokenView.setText("deviceToken：" + PushAgent.getInstance(this).getRegistrationId());
        // Selectable so that the token can be copied from the screen.
        tokenView.setTextIsSelectable(true);
        root.addView(tokenView);
        // Adds the test-message button; the settings button is built inline below.
        addButton(root, "展示应用内消息");
        Button settings = new Button(this);
        settings.setText("消息设置");
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppModule.getMessageModule().gotoMessageSettings(DebugActivity.this, null);
            }
        });
        root.addView(settings);
        setContentView(root);
    }

    /**
     * The text is only the label; every button made here sends the same kind of test message.
     */
    private void addButton(LinearLayout root, String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message message = new Message();
                // The current time gives each tap its own msgId and a sendTime that makes it the
                // newest message.
                message.msgId = "debug_" + System.currentTimeMillis();
                message.title = "测试消息";
                message.text = "这是一条测试消息";
                // Scene 1 with no params set, so the message carries no link.
                message.scene = 1;
                message.sendTime = System.currentTimeMillis();
                AppModule.getMessageModule().showAppMessage(message);
            }
        });
        root.addView(button);
    }
}
