package com.alnedex.hmreader.app.biz.message.impl;

/**
 * Scene 8, no page of its own: opens the message's link or the main page.
 */
public class ProcessorScene8 extends DefaultProcessor {
}
