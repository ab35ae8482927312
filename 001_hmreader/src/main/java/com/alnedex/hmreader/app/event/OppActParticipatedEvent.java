/*
 * Pairs the operations activity with its participation result, so subscribers get both from one
 * event. Both fields are public and may be reassigned.
 */
package com.alnedex.hmreader.app.event;

import com.alnedex.hmreader.app.biz.oppact.domain.OppAct;
import com.alnedex.hmreader.app.biz.oppact.domain.OppActParticipateResult;

/**
 * Posted after the user took part in an operations activity successfully.
 */
public class OppActParticipatedEvent {

    public OppAct activity;
    public OppActParticipateResult result;

    public OppActParticipatedEvent(OppAct activity, OppActParticipateResult result) {
        this.activity = activity;
        this.result = result;
    }
}
