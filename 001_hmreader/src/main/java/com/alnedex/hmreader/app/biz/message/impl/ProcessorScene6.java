package com.alnedex.hmreader.app.biz.message.impl;

/**
 * Scene 6, activity: opens the activity's link or the main page.
 */
public class ProcessorScene6 extends DefaultProcessor {
}
