/*
 * Wraps one participation request. A missing content or activity fails at once with code "-3" and
 * no onStart. Otherwise onStart runs, then the request, and its answer is posted as a sticky
 * OppActParticipatedEvent before onSuccess.
 */
package com.alnedex.hmreader.app.biz.oppact.participate;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.eventbus.EventBusManager;
import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.app.biz.oppact.callback.OppActParticipateCallback;
import com.alnedex.hmreader.app.biz.oppact.domain.OppAct;
import com.alnedex.hmreader.app.biz.oppact.domain.OppActParticipateResult;
import com.alnedex.hmreader.app.biz.oppact.domain.OppContent;
import com.alnedex.hmreader.app.biz.oppact.request.OppActApi;
import com.alnedex.hmreader.app.event.OppActParticipatedEvent;

/**
 * Takes part in an activity; a success is also posted (sticky, bus 9) so the shelf can drop it.
 */
public class OppActParticipator {

    /**
     * May be null; every use checks it, so the request still runs and the event is still posted
     * without a callback.
     */
    private final OppActParticipateCallback callback;

    public OppActParticipator(OppActParticipateCallback callback) {
        this.callback = callback;
    }

    public void participate(OppContent content) {
        if (content == null || content.activity == null) {
            if (callback != null) {
                callback.onError(new IflyException("-3", "活动不存在"));
            }
            return;
        }
        final OppAct act = content.activity;
        if (callback != null) {
            callback.onStart();
        }
        OppActApi.participate(act, new ActionCallback<OppActParticipateResult>() {
            @Override
            public void onResponse(OppActParticipateResult result) {
                // Sticky, so a subscriber that registers on bus 9 after this post still receives
                // the event; it is posted before onSuccess runs.
                EventBusManager.postSticky(9, new OppActParticipatedEvent(act, result));
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(IflyException exception) {
                if (callback != null) {
                    callback.onError(exception);
                }
            }
        });
    }
}
