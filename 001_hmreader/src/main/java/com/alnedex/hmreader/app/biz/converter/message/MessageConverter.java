package com.alnedex.hmreader.app.biz.converter.message;

import com.alnedex.hmreader.app.biz.message.callback.MessageCallback;

/**
 * The app's listener on activity changes for the message module; the tracker needs nothing from it
 * yet.
 */
public class MessageConverter implements MessageCallback {
}
