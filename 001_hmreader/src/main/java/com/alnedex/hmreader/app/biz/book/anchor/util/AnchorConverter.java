/*
 * Builds the VirtualResult the player speaks with, by pairing an anchor with an engine identifier.
 * fromAnchor chooses the online or the offline engine for an existing anchor. fromUserVoice wraps
 * a ready cloned voice in a new anchor tagged TYPE_USER_VOICE. Both return null for null input.
 */
package com.alnedex.hmreader.app.biz.book.anchor.util;

import com.alnedex.hmreader.app.biz.book.anchor.bean.VirtualResult;
import com.alnedex.hmreader.app.biz.book.domain.VirtualAnchor;
import com.alnedex.hmreader.app.biz.keepvoice.domain.HMUserVoice;

/**
 * Turns anchors and user voices into what the player speaks with.
 */
public class AnchorConverter {

    /**
     * The anchor's online voice when it has one and online is wanted (or it has nothing else),
     * its offline voice otherwise.
     */
    public static VirtualResult fromAnchor(VirtualAnchor anchor, boolean preferOnline) {
        if (anchor == null) {
            return null;
        }
        // Example: an anchor with both voices gets online only when preferOnline is true. An
        // anchor with only an online voice gets online either way. An anchor with neither voice
        // falls to the offline branch.
        boolean online = anchor.hasOnline() && (preferOnline || !anchor.hasOffline());
        VirtualResult.IdentifierInfo info = online
                ? new VirtualResult.IdentifierInfo(VirtualResult.IdentifierInfo.ENGINE_ONLINE, anchor.onlineVoiceName)
                : new VirtualResult.IdentifierInfo(VirtualResult.IdentifierInfo.ENGINE_OFFLINE, anchor.offlineVoiceName);
        return new VirtualResult(anchor, info);
    }

    /**
     * A cloned voice that is ready; null for one still being made or failed.
     */
    public static VirtualResult fromUserVoice(HMUserVoice voice) {
        if (voice == null || !voice.isSuccess()) {
            return null;
        }
        VirtualAnchor anchor = new VirtualAnchor();
        anchor.id = voice.voiceId;
        anchor.name = voice.voiceName;
        anchor.type = VirtualAnchor.TYPE_USER_VOICE;
        anchor.iconUrl = voice.iconUrl;
        // The voice name fills both onlineVoiceName and the identifier, so whichever field a
        // consumer reads holds the same string.
        anchor.onlineVoiceName = voice.voiceName;
        return new VirtualResult(anchor, new VirtualResult.IdentifierInfo(VirtualResult.IdentifierInfo.ENGINE_USER_VOICE, voice.voiceName));
    }
}
