/*
 * Serializable wrapper of one placed activity; the module skips it when activity is null or isShow
 * is false.
 */
package com.alnedex.hmreader.app.biz.oppact.domain;

import java.io.Serializable;

/**
 * One activity placed in an operations position.
 */
public class OppContent implements Serializable {

    public OppAct activity;

    /**
     * False once the user removed it (e.g. deleted its shelf slot); kept across launches.
     */
    public boolean isShow = true;
}
