/*
 * Static screen showing the rights declaration for reader-mode reading: the title and text come
 * from string resources, and back closes it.
 */
package com.alnedex.hmreader.app.biz.book.reading.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMBaseActivity;

/**
 * 转码阅读的权利声明（协议）页面。
 */
public class RightDeclareActivity extends HMBaseActivity {

    public static void showCodeTransferProtocol(Activity activity, Bundle logBundle) {
        Intent intent = new Intent(activity, RightDeclareActivity.class);
        // The caller's logging extras are passed on to this screen's intent.
        if (logBundle != null) {
            intent.putExtras(logBundle);
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_right_declare);
        ((TextView) findViewById(R.id.declare_title)).setText(R.string.code_transfer_protocol_title);
        ((TextView) findViewById(R.id.declare_content)).setText(R.string.code_transfer_protocol_content);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
