/*
 * Shows an operations-activity popup for a fragment's screen, optionally after a delay of some
 * minutes. canShow gates display on content, cover image, shown status and delay state. show then
 * either runs the display task at once or posts it through DelayHandler, and that task either
 * auto-joins the activity or opens OppPopupDialog. delayStatus and the inherited status together
 * stop repeat popups: status 3 after the dialog appears, and delayStatus reset to 0 on confirm.
 * release clears the references that the pending task checks before doing anything.
 */
package com.alnedex.hmreader.app.biz.oppact;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.widget.HMToast;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.biz.oppact.callback.OppActParticipateCallback;
import com.alnedex.hmreader.app.biz.oppact.domain.OppAct;
import com.alnedex.hmreader.app.biz.oppact.domain.OppActParticipateResult;
import com.alnedex.hmreader.app.biz.oppact.domain.OppContent;
import com.alnedex.hmreader.app.biz.oppact.participate.OppActParticipator;
import com.alnedex.hmreader.app.biz.oppact.statistics.OppActStatistics;
import com.alnedex.hmreader.app.biz.oppact.ui.OppPopupDialog;

import java.lang.ref.WeakReference;

/**
 *运营活动展示管理类
 */
public class OppDialogPresenter extends OppActView {

    /**
     * 当前活动唯一key
     */
    public String key;
    /**
     * 当前Activity
     */
    public Activity activity;
    /**
     * 当前Fragment
     */
    protected Fragment fragment;
    /**
     * 延迟状态：0 没有展示，1 延迟中，2 延迟结束，等待展示
     */
    private int delayStatus = 0;
    /**
     * Created only on the delayed path in show, holding the presenter weakly.
     */
    private DelayHandler delayHandler;

    /**
     * Position 2 and type 1 are the inherited fields that identify this presenter as the dialog
     * slot.
     */
    private OppDialogPresenter(String key, Activity activity) {
        this.key = key;
        this.activity = activity;
        this.position = 2;
        type = 1;
    }

    public OppDialogPresenter(String key, Fragment fragment) {
        // If the fragment is not attached, activity is null and canShow always returns false.
        this(key, fragment.getActivity());
        this.fragment = fragment;
    }

    @Override
    protected boolean canShow() {
        if (activity == null) {
            return false;
        }

        if (ListUtils.isEmpty(contents)) {
            return false;
        }
        OppContent content = contents.get(0);
        if (content == null) {
            return false;
        }
        if (content.activity == null) {
            return false;
        }
        //没有图片地址不展示弹框
        if (StringUtils.isBlank(content.activity.absoluteCoverUrl())) {
            return false;
        }
        //当前活动已经展示过
        if (status == 3) {
            Logging.e("IOppModule", "运营位" + OppActView.positionName(position) + "已经展示，不能再展示");
            return false;
        }
        //延迟中，不能再展示
        if (delayStatus == 1) {
            Logging.d("IOppModule", "运营位" + OppActView.positionName(position) + "延迟中，不能展示");
            return false;
        }
        // The base class checks run only after all local checks pass.
        return super.canShow();
    }

    @Override
    protected void show() {
        //最新的活动对象
        OppContent content = contents.get(0);
        // The delay is in minutes and is converted to milliseconds below, so 2 becomes 2 * 60 *
        // 1000 = 120000 ms.
        int delayTime = content.activity.dialogResTime;
        //进入页面后第一次展示时，如果该活动要求需要延迟展示，则展示状态为延迟中
        if (delayStatus == 0 && delayTime > 0) {
            Logging.d("IOppModule", "运营位" + OppActView.positionName(position) + "延迟状态为：DELAY_STATUS_DELAYING");
            delayStatus = 1;
        }
        Runnable showTask = new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    return;
                }
                //非延迟展示，则直接跳过该判断
                //延迟展示时标记延迟为结束
                if (delayStatus == 1) {
                    delayStatus = 2;
                    Logging.d("IOppModule", "运营位" + OppActView.positionName(position) + "延迟状态为：DELAY_STATUS_END");
                }
                // The task returns here for a hidden fragment, leaving delayStatus at 2 so the
                // next show displays at once.
                if (null != fragment && fragment.isHidden()) {
                    Logging.e("IOppModule", "活动" + content.activity.desc() + "对应的运营位所在的页面没有展示，暂时不展示弹框");
                    return;
                }
                String currPage = null;
                if (activity instanceof HMBaseActivity) {
                    currPage = ((HMBaseActivity) activity).getPagePath();
                }

                OppAct oppAct = content.activity;
                // Activity types 6 and 9 with receiveMode 1 are joined automatically, and the
                // result decides what is displayed.
                if ((oppAct.type == 6 || oppAct.type == 9) && oppAct.receiveMode == 1) {
                    autoParticipate(content, currPage);
                } else {
                    showPopup(content, currPage);
                }
            }
        };

        //不延迟展示
        if (delayStatus == 0 || delayStatus == 2) {
            showTask.run();
        }
        //延迟展示
        else {
            // Status 1 marks the slot as pending while the task waits.
            status = 1;
            delayHandler = new DelayHandler(this);
            // The Handler is created without a Looper argument, so it uses the Looper of the
            // thread calling show.
            delayHandler.postDelayed(showTask, delayTime * 60 * 1000);

            Logging.d("IOppModule", "活动" + content.activity.desc() + "延迟" + delayTime + "分钟在运营位" + OppActView.positionName(position) + "上展示");
        }
    }

    private void autoParticipate(final OppContent content, final String currPage) {
        Logging.d("IOppModule", "自动领取的活动" + content.activity.desc() + "，先参加活动，再展示弹框");
        final OppAct oppAct = content.activity;
        new OppActParticipator(new OppActParticipateCallback() {
            @Override
            public void onStart() {
                OppActStatistics.logParticipate(oppAct);
            }

            @Override
            public void onSuccess(OppActParticipateResult result) {
                // Type 6 shows the join result instead of the popup, while type 9 shows the popup
                // once joining succeeds.
                if (oppAct.type == 6)
                    OppActResultHandler.showResult(activity, content, currPage, -1, 1, null, result);
                else if (oppAct.type == 9) {
                    showPopup(content, currPage);
                }
            }

            @Override
            public void onError(IflyException e) {
                // A null error is ignored, with no toast and no log.
                if (e != null) {
                    HMToast.show(activity, e.getMessage());
                    OppActStatistics.logParticipateFailed(currPage, e.getCode(), oppAct, 1, null);
                }
            }
        }).participate(content);
    }

    private void showPopup(final OppContent content, String currPage) {
        final OppPopupDialog popupDialog = new OppPopupDialog(activity, content, currPage);
        popupDialog.setListener(new OppPopupDialog.OppPopupListener() {
            @Override
            public void onConfirmed() {
                OppDialogPresenter.this.onDialogConfirmed();
                if (OppDialogPresenter.this.listener != null) {
                    OppDialogPresenter.this.listener.onFinished(OppDialogPresenter.this, content);
                }
            }

            @Override
            public void onShown() {
                // Setting status 3 only once the dialog reports it is shown means a dialog that
                // never appears does not block later attempts.
                status = 3;
                Logging.d("IOppModule", "运营位" + OppActView.positionName(position) + "状态为：STATUS_SHOWN");
                if (OppDialogPresenter.this.listener != null) {
                    OppDialogPresenter.this.listener.onShown(OppDialogPresenter.this, content);
                }
            }
        });
        popupDialog.show();
    }

    @Override
    public void release() {
        // Resetting and nulling activity makes a task that still runs after this call return at
        // its first check.
        if (delayStatus == 1 && delayHandler != null) {
            delayHandler.removeMessages(1);
        }
        delayStatus = 0;
        super.release();
        activity = null;
        fragment = null;
        key = null;
    }

    @Override
    public boolean isDialog() {
        return true;
    }

    /**
     * 运营弹框回调
     */
    @Override
    public void onDialogConfirmed() {
        super.onDialogConfirmed();
        //运营弹框确定，标记延迟进入初始化状态
        delayStatus = 0;
        if (!ListUtils.isEmpty(contents)) {
            // Only the first content entry is recorded, the same one that was displayed.
            OppActRecorder.getInstance().record(contents.get(0));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof OppDialogPresenter) {
            OppDialogPresenter presenter = (OppDialogPresenter) o;
            // Equal only when the base fields match and both keys are non-null and equal, so two
            // presenters whose keys are null never compare equal.
            return super.equals(o) && !(presenter.key == null || key == null) && presenter.key.equals(key);
        }
        return false;
    }

    private static class DelayHandler extends Handler {

        /**
         * Weak so a pending message does not keep a released presenter alive.
         */
        private final WeakReference<OppDialogPresenter> activityRef;

        DelayHandler(OppDialogPresenter presenter) {
            activityRef = new WeakReference<>(presenter);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            OppDialogPresenter presenter = activityRef.get();
            if (presenter != null) {
                //弹框延迟展示处理
                if (msg.what == 1) {
                    boolean canShow = presenter.canShow();
                    if (canShow) {
                        presenter.show();
                    }
                }
            }
        }
    }
}
