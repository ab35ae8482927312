/*
 * Times how long a book is read, read on the web, listened to, or read and listened to at once,
 * and passes most start and end events to the reporters. One shared instance keeps six sessions,
 * each a book plus a start time. A begin is ignored while its session is open and an end ignores a
 * session that is closed, so repeated lifecycle or player callbacks do not double-count. The
 * reading activity's lifecycle callbacks and mode switches, together with player start, pause,
 * resume and stop, decide which sessions open and close.
 */
package com.alnedex.hmreader.app.biz.book.readstat;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.book.anchor.bean.VirtualResult;
import com.alnedex.hmreader.app.biz.book.catalog.ui.AudioCatalogActivity_;
import com.alnedex.hmreader.app.biz.book.catalog.ui.TextCatalogAndBookmarkActivity_;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadListenActivity;
import com.alnedex.hmreader.app.biz.book.reading.ui.RightDeclareActivity;
import com.alnedex.hmreader.app.biz.user.pay.ui.BuyActivity;

public class ReadListenStatsPresenter {

    /**
     * Created lazily by getInstance; the class lock is taken only while it is still null.
     */
    private static ReadListenStatsPresenter instance;
    // 各阅读界面的名称，按界面编号索引
    public static final String[] modeNames = {"无", "看书界面", "WEB看书界面", "听书界面"};
    // 不产生统计事件的Activity: 切换界面的时候不产生事件
    private static final String[] ignoredActivities = new String[]{BuyActivity.class.getName(), TextCatalogAndBookmarkActivity_.class.getName(), AudioCatalogActivity_.class.getName(), RightDeclareActivity.class.getName()};
    // WEB看书事件：
    private IBook webBook;
    /**
     * In every session pair below, the start time is in epoch milliseconds. A start time of 0
     * marks the session as closed and makes its end method return without reporting.
     */
    private long webStartTime;
    // 听书事件：
    private IBook listenBook;
    private long listenStartTime;
    // 看书活动事件：
    private IBook activityBook;
    private long activityStartTime;
    // 看书事件：
    private IBook readBook;
    private long readStartTime;
    // 边看边听事件：
    private IBook readAndListenBook;
    private long readAndListenStartTime;
    // 看书或听书事件：
    private IBook readOrListenBook;
    private long readOrListenStartTime;
    // 上次离开看书/听书界面时跳转的Intent
    private Intent lastIntent = null;
    /**
     * pagePath and extras are overwritten by each lifecycle callback and read when a report is
     * made. An end event therefore carries the page and extras of the latest callback, not those
     * current at its begin.
     */
    private String pagePath;
    private Bundle extras;
    /**
     * While false, onPlayerStop also closes whichever combined session is open.
     */
    private boolean stopSuppressed = false;
    private VirtualResult virtualResult;

    public static final ReadListenStatsPresenter getInstance() {
        if (null == instance) {
            // The outer null test avoids locking once the instance exists. The inner test stops
            // two threads that both saw null from each creating an instance.
            synchronized (ReadListenStatsPresenter.class) {
                if (null == instance) {
                    instance = new ReadListenStatsPresenter();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the presenter.
     */
    private ReadListenStatsPresenter() {

    }

    // 当前页面： 进入听书界面或看书界面
    public void onActivityCreate(BookReadListenActivity activity, String pagePath, IBook book, boolean autoStartRead, Bundle extras) {
        // With autoStartRead, reading starts in mode 1. The combined session then depends on the
        // player: with no listen session, read-or-listen opens; with one, read-and-listen opens.
        // Without autoStartRead, only pagePath and extras change.
        Logging.d("ReadListenStatsPresenter", "进入了看书/听书界面: onCreate");
        this.pagePath = pagePath;
        this.extras = extras;
        if (autoStartRead) {
            beginRead(book, 1);
            if (listenBook == null) {
                beginReadOrListen(book, true, "activityOnCreate");
            } else {
                beginReadAndListen(book);
            }
        }
    }

    public void onActivityNewIntent(BookReadListenActivity activity, IBook book, boolean autoStartRead, String pagePath, Bundle extras) {
        Logging.d("ReadListenStatsPresenter", "进入了看书/听书界面: onNewIntent");
        this.pagePath = pagePath;
        this.extras = extras;

        // The previous book's read, activity and web sessions are closed first because a begin
        // does nothing while its session is still open. The two combined sessions are left as they
        // are.
        if (readBook != null) {
            endRead();
        }
        if (activityBook != null) {
            endActivity();
        }
        if (webBook != null) {
            endWebRead();
        }

        if (autoStartRead) {
            beginRead(book, getReadMode());
            if (listenBook == null) {
                beginReadOrListen(book, true, "activityOnNewIntent");
            } else {
                beginReadAndListen(book);
            }
        }
        // Clearing lastIntent stops the next onResume from being skipped because of where an
        // earlier pause navigated.
        lastIntent = null;
    }

    private int getReadMode() {
        // Returns mode 2 while a web-read session is open, else mode 1.
        return webBook!=null?2:1;
    }

    public void onActivityResume(BookReadListenActivity activity, IBook book, int readMode, String pagePath, Bundle extras) {
        Logging.d("ReadListenStatsPresenter", "进入了看书/听书界面: onResume");
        this.pagePath = pagePath;
        this.extras = extras;
        // lastIntent is the Intent recorded by the last onPause. If it targeted one of the
        // ignoredActivities, that pause kept every session open, so this resume does not begin
        // them again. Example: returning from TextCatalogAndBookmarkActivity_ leaves the read
        // session running, timed as one stretch from its first start.
        String className = getComponentClassName(lastIntent);
        if (StringUtils.isNotBlank(className) && StringUtils.isIn(className, ignoredActivities)) {
            return;
        } else {
            // Mode 1 opens the activity and read sessions plus one combined session. Mode 2 opens
            // only the web-read and read sessions. Any other mode opens nothing.
            if (readMode == 1) {
                beginActivity(book);
                beginRead(book, 1);
                if (listenBook == null) {
                    beginReadOrListen(book, true, "activityOnResume");
                } else {
                    beginReadAndListen(book);
                }
            } else if (readMode == 2) {
                beginWebRead(book);
                beginRead(book, 2);
            }
        }
    }

    public void onActivityDestroy(BookReadListenActivity activity, int readMode, String pagePath) {
        Logging.d("ReadListenStatsPresenter", "离开了看书/听书界面: onDestroy");
        this.pagePath = pagePath;

        // Only one of the two combined sessions gets an end call, chosen by whether a listen
        // session exists. Mode 1 then also ends the activity and read sessions; other modes leave
        // the read session open.
        if (listenBook != null) {
            endReadAndListen();
        } else {
            endReadOrListen(true);
        }

        if (readMode == 1) {
            endActivity();
            endRead();
        }
    }

    /**
     * Returns the target class of an explicit Intent. Returns null for a null Intent or one
     * without a component, such as an implicit action Intent.
     */
    public static String getComponentClassName(Intent intent) {
        if (intent != null) {
            ComponentName cn = intent.getComponent();
            if (cn != null) {
                return cn.getClassName();
            }
        }
        return null;
    }

    public void onActivityPause(BookReadListenActivity activity, Intent intent, int readMode, String pagePath, Bundle extras) {
        // Stored before any check so the following onResume can tell where this pause led.
        this.lastIntent = intent;
        this.pagePath = pagePath;
        this.extras = extras;
        String className = getComponentClassName(intent);
        Logging.d("ReadListenStatsPresenter", "离开了看书/听书界面: onPause: " + className);
        // A blank class name never matches ignoredActivities, so the sessions below are still
        // ended after this log line.
        if (intent == null && StringUtils.isBlank(className)) {
            Logging.d("ReadListenStatsPresenter", "离开了看书/听书界面: onPause: 本次离开怀疑是去了桌面");
        }

        if (StringUtils.isNotBlank(className) && StringUtils.isIn(className, ignoredActivities)) {
            return;
        } else {
            // 收集阅读时间
            if (readMode == 1) {
                // Mode 1 closes the activity and read sessions, then the combined session chosen
                // by listenBook. Mode 2 closes web-read and read. Other modes close nothing.
                endActivity();
                endRead();
                if (listenBook == null) {
                    endReadOrListen(true);
                } else {
                    endReadAndListen();
                }
            } else if (readMode == 2) {
                endWebRead();
                endRead();
            }
        }
    }

    public void onModeChanged(int preMode, int curMode, IBook book, String pagePath, Bundle extras) {
        this.extras = extras;
        this.pagePath = pagePath;

        String curModeName;
        String preModeName;
        // Both modes index modeNames, so a value outside 0..3 throws
        // ArrayIndexOutOfBoundsException before any session changes.
        curModeName = modeNames[curMode];
        preModeName = modeNames[preMode];

        // Branches on the mode being left, then on the one entered. Per modeNames, 1 is the
        // reading screen, 2 web reading and 3 listening.
        if (preMode == 1) {
            beginActivity(book);
            // 从看书切换到其他
            if (curMode == 0) {
            } else if (curMode == 2) {
                endWebRead();
            } else if (curMode == 3) {
                // When going from mode 1 to mode 3, the switch is reported and read opens in mode
                // 1, plus read-and-listen when a listen session exists. A begin whose session is
                // already open changes nothing.
                ReadListenReporter.reportModeSwitch(this.pagePath, book, extras, curMode);
                beginRead(book, 1);
                if (listenBook != null) {
                    beginReadAndListen(book);
                }
            }
        } else if (preMode == 2) {
            beginWebRead(book);
            if (curMode == 1) {
                endActivity();
            }
        } else if (preMode == 3) {
            if (curMode == 1) {
                ReadListenReporter.reportModeSwitch(this.pagePath, book, extras, curMode);
                endActivity();
            } else if (curMode == 2) {
                endWebRead();
            }
            // After leaving mode 3, read and read-and-listen are always ended, whatever the target
            // mode, so the next begin starts them with a new start time.
            endRead();
            endReadAndListen();
        }
    }

    public void onPlayerStart(IBook book) {
        // The listen session opens first. The combined session is then chosen by whether a read
        // session is open: read-and-listen if so, otherwise read-or-listen with bPlay false.
        beginListen(book);
        if (readBook != null) {
            beginReadAndListen(book);
        } else {
            beginReadOrListen(book, false, "onPlayerStart");
        }
    }

    public void onPlayerPause() {
        endListen();
        if (readBook != null) {
            endReadAndListen();
        } else {
            endReadOrListen(false);
        }
    }

    public void onPlayerResume(IBook book) {
        beginListen(book);
        if (readBook != null) {
            beginReadAndListen(book);
        } else {
            beginReadOrListen(book, false, "onPlayerResume");
        }
    }

    public void onPlayerStop() {
        // 停止时先结束听书事件并上报，再清除听书记录
        endListen();
        // endListen returns early when listenStartTime is 0, so listenBook is also cleared here.
        // Otherwise a stale book would keep the next beginListen from opening.
        listenBook = null;
        if (!stopSuppressed) {
            if (readBook == null) {
                endReadOrListen(false);
            } else {
                endReadAndListen();

            }
        }
    }

    public void onVirtualResult(IBook iBook, boolean autoSwitch, VirtualResult virtualResult1, VirtualResult virtualResult2){
        this.virtualResult=virtualResult2;
        // On an automatic switch with a book, the listen session is closed and reopened for iBook,
        // which splits the listening time at the switch. The combined sessions are not touched.
        if(autoSwitch&&iBook!=null){
            endListen();
            beginListen(iBook);
        }
    }

    private void beginActivity(IBook book) {
        // The activity session is only timed in memory; neither this begin nor endActivity calls a
        // reporter.
        if (activityBook != null) {
            if(IflyHelper.isDebug()){
            }
            return;
        }
        activityBook = book;
        activityStartTime = currentTimeMillis();
    }

    private void endActivity() {
        if (activityBook == null || activityStartTime == 0) {
            return;
        }
        activityBook = null;
        activityStartTime = 0;
    }

    private void beginWebRead(IBook book) {
        if (this.webBook != null) {
            if(IflyHelper.isDebug()){
            }
            Logging.e("ReadListenStatsPresenter-EVENT", "WEBRead事件统计错误");
            return;
        }
        Logging.d("ReadListenStatsPresenter-EVENT", "WEBRead事件开始 ---------->");
        this.webBook = book;
        webStartTime = currentTimeMillis();
    }

    private void endWebRead() {
        if (webBook == null || webStartTime == 0) {
            return;
        }
        Logging.d("ReadListenStatsPresenter-EVENT", "WEBRead事件结束 <----------");
        long time = currentTimeMillis() - webStartTime;
        webBook = null;
        webStartTime = 0;
    }

    private void beginRead(IBook book, int mode) {
        if (this.readBook != null) {
            return;
        }
        Logging.d("ReadListenStatsPresenter-EVENT", "Read事件开始 ---------->");
        // The start is reported before the fields are set, with the mode the caller passes (1 or 2
        // at the call sites here).
        ReadListenReporter.reportReadStart(pagePath, book, mode, extras);
        this.readBook = book;
        readStartTime = currentTimeMillis();
    }

    private long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    private void endRead() {
        if (readBook == null || readStartTime == 0) {
            return;
        }
        // The duration is in wall-clock milliseconds: a begin at 1,000,000 and an end at 1,045,000
        // reports 45,000.
        long time = currentTimeMillis() - readStartTime;
        ReadListenReporter.reportReadEnd(pagePath, readBook, extras, time);
        readBook = null;
        readStartTime = 0;
    }

    private void beginListen(IBook book) {
        if (this.listenBook != null) {
            if(IflyHelper.isDebug()){
            }
            // A second start while listening is logged as an error and ignored, so the original
            // start time is kept.
            Logging.e("ReadListenStatsPresenter-EVENT", "LISTEN事件统计错误");
            return;
        }
        Logging.d("ReadListenStatsPresenter-EVENT", "Listen事件开始 ---------->");
        BookSrcInfoBuilder.reportListenStart(pagePath, book, extras);
        this.listenBook = book;
        listenStartTime = currentTimeMillis();
    }

    private void endListen() {
        if (listenBook == null || listenStartTime == 0) {
            return;
        }
        Logging.d("ReadListenStatsPresenter-EVENT", "Listen事件结束 <----------");
        // Only pagePath goes with this end report; no duration is computed here, unlike endRead.
        BookSrcInfoBuilder.reportListenEnd(pagePath);
        listenBook = null;
        listenStartTime = 0;
    }

    /**
     * Unlike the other begins, this one reports after storing the session. bPlay is true from the
     * activity callbacks and false from the player callbacks.
     */
    private void beginReadOrListen(IBook book, boolean bPlay, String front) {
        if (this.readOrListenBook != null) {
            return;
        }
        Logging.d("ReadListenStatsPresenter-EVENT", "(READ OR LISTEN)事件开始 ---------->");
        this.readOrListenBook = book;
        readOrListenStartTime = currentTimeMillis();
        ReadListenReporter.reportReadOrListenStart(pagePath, readOrListenBook, extras, bPlay);
    }

    /**
     * isStop is passed through to the report: true from the activity's pause and destroy paths,
     * false from player pause and stop.
     */
    private void endReadOrListen(boolean isStop) {
        if (readOrListenBook == null || readOrListenStartTime == 0) {
            return;
        }
        long time = currentTimeMillis() - readOrListenStartTime;
        Logging.d("ReadListenStatsPresenter-EVENT", "(READ OR LISTEN)事件结束 <----------");
        ReadListenReporter.reportReadOrListenEnd(pagePath, readOrListenBook, extras, time, isStop);
        readOrListenBook = null;
        readOrListenStartTime = 0;
    }

    private void beginReadAndListen(IBook book) {
        if (this.readAndListenBook != null) {
            return;
        }
        Logging.d("ReadListenStatsPresenter-EVENT", "(READ AND LISTEN)事件开始 ---------->");
        ReadListenReporter.reportReadAndListenStart(pagePath, book, extras);
        this.readAndListenBook = book;
        readAndListenStartTime = currentTimeMillis();
    }

    private void endReadAndListen() {
        if (readAndListenBook == null || readAndListenStartTime == 0) {
            return;
        }
        long time = currentTimeMillis() - readAndListenStartTime;
        ReadListenReporter.reportReadAndListenEnd(pagePath, readAndListenBook, extras, time);
        readAndListenBook = null;
        readAndListenStartTime = 0;
    }

}
