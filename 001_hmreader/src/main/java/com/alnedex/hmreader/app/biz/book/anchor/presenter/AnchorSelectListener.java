/*
 * The anchor chooser calls this with exactly one of the two methods, depending on the row's type,
 * just before it dismisses itself.
 */
package com.alnedex.hmreader.app.biz.book.anchor.presenter;

import com.alnedex.hmreader.app.biz.book.anchor.bean.VirtualResult;
import com.alnedex.hmreader.app.biz.keepvoice.domain.HMUserVoice;

/**
 * What the anchor chooser reports: an anchor's voice, or one of the user's cloned voices.
 */
public interface AnchorSelectListener {

    void onAnchorSelected(VirtualResult result);

    void onUserVoiceSelected(HMUserVoice voice);
}
