package com.alnedex.hmreader.app.biz.book.reading.ui;

/**
 * 从阅读通知进入：参数原样转给看书界面（通知里的 action.type 为看书）。
 */
public class NotificationToReadActivity extends NotificationToListenActivity {
}
