/*
 * Routes a tap on an activity. Reward types that need an explicit claim go through
 * OppActParticipator, whose callback logs the attempt, shows the result dialog on success, and on
 * error toasts the message and logs the failure code. Everything else, including rewards claimed
 * automatically, opens linkUrl in the in-app web page when linkUrl is not blank.
 */
package com.alnedex.hmreader.app.biz.oppact.impl;

import android.content.Context;

import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.widget.HMToast;
import com.alnedex.hmreader.app.biz.common.ui.HMWebViewActivity;
import com.alnedex.hmreader.app.biz.config.ConfigManager;
import com.alnedex.hmreader.app.biz.oppact.OppActResultHandler;
import com.alnedex.hmreader.app.biz.oppact.callback.OppActParticipateCallback;
import com.alnedex.hmreader.app.biz.oppact.domain.OppAct;
import com.alnedex.hmreader.app.biz.oppact.domain.OppActParticipateResult;
import com.alnedex.hmreader.app.biz.oppact.domain.OppContent;
import com.alnedex.hmreader.app.biz.oppact.participate.OppActParticipator;
import com.alnedex.hmreader.app.biz.oppact.statistics.OppActStatistics;

/**
 * What a tap on an activity does: reward activities (types 6 and 9, not received automatically)
 * are taken part in; the others go to handleLinkClick, which opens the activity's page.
 */
public class BaseOppActHandler {

    public void handle(Context context, OppContent content) {
        if (content == null || content.activity == null) {
            return;
        }
        OppAct act = content.activity;
        // Type 6 with receiveMode 0 participates. Type 6 with receiveMode 1, or type 7, falls
        // through to the link.
        if ((act.type == 6 || act.type == 9) && act.receiveMode != 1) {
            participate(context, content);
        } else {
            handleLinkClick(context, content);
        }
    }

    /**
     * Public and without the type check, so it opens the page for any activity. A blank linkUrl
     * does nothing, and oppContent and its activity must not be null here.
     */
    public void handleLinkClick(Context context, OppContent oppContent) {
        OppAct act = oppContent.activity;
        if (StringUtils.isNotBlank(act.linkUrl)) {
            HMWebViewActivity.start(context, act.title, ConfigManager.resolveUrl(act.linkUrl));
        }
    }

    private void participate(final Context context, final OppContent content) {
        final OppAct act = content.activity;
        new OppActParticipator(new OppActParticipateCallback() {
            @Override
            public void onStart() {
                OppActStatistics.logParticipate(act);
            }

            @Override
            public void onSuccess(OppActParticipateResult result) {
                // Passes no source, the default icon, fromBg 0 and no dismiss listener; a
                // non-Activity context gets a toast instead of the dialog.
                OppActResultHandler.showResult(context, content, null, -1, 0, null, result);
            }

            @Override
            public void onError(IflyException e) {
                HMToast.show(context, e.getMessage());
                OppActStatistics.logParticipateFailed(null, e.getCode(), act, 0, null);
            }
        }).participate(content);
    }
}
