/*
 * Copies the launching intent with all its extras, points it at BookReadListenActivity, starts it
 * and finishes at once, so the notification's parameters reach the listening screen.
 */
package com.alnedex.hmreader.app.biz.book.reading.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 从播放通知进入：把通知带来的参数转给听书界面后关闭自己。
 */
public class NotificationToListenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getIntent());
        intent.setClass(this, BookReadListenActivity.class);
        startActivity(intent);
        finish();
    }
}
