/*
 * Either field may be null; the result dialog falls back to a default when the title is blank.
 */
package com.alnedex.hmreader.app.biz.oppact.domain;

/**
 * The server's answer to taking part in an activity: what was received.
 */
public class OppActParticipateResult {

    public String title;

    public String description;
}
