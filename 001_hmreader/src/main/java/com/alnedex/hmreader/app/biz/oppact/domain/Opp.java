/*
 * Server list entry that groups activities under one position code, which views match through
 * getPosition.
 */
package com.alnedex.hmreader.app.biz.oppact.domain;

import java.util.List;

/**
 * An operations position (1 shelf slots, 2 popup, 3 floating icon, 4 banner) with its activities.
 */
public class Opp {

    public int position;

    public List<OppContent> posContent;
}
