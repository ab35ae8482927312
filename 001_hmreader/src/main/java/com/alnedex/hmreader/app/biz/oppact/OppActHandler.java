/*
 * Returns a new handler on each call; a null activity, or any type other than 7, gets the base
 * handler, so callers never receive null.
 */
package com.alnedex.hmreader.app.biz.oppact;

import com.alnedex.hmreader.app.biz.oppact.domain.OppAct;
import com.alnedex.hmreader.app.biz.oppact.impl.BaseOppActHandler;
import com.alnedex.hmreader.app.biz.oppact.impl.OppActLinkHandler;

/**
 * Picks what a tap on an activity does: an app activity (type 7) opens or installs the app,
 * the others receive the reward or open the activity's page.
 */
public class OppActHandler {

    public static BaseOppActHandler forActivity(OppAct act) {
        if (act != null && act.type == 7) {
            return new OppActLinkHandler();
        }
        return new BaseOppActHandler();
    }
}
