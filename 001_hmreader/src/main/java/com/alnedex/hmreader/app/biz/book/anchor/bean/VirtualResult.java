/*
 * Pairs an anchor with the engine and voice that speak for it, and tells whether that voice is
 * ready to use. Only the offline engine needs a download, which the download manager checks per
 * anchor.
 */
package com.alnedex.hmreader.app.biz.book.anchor.bean;

import com.alnedex.hmreader.app.biz.book.anchor.download.AnchorDownloadManager;
import com.alnedex.hmreader.app.biz.book.domain.VirtualAnchor;

import java.io.Serializable;

/**
 * An anchor together with the voice chosen for it: its online voice, its downloadable offline
 * voice, or a user's cloned voice.
 */
public class VirtualResult implements Serializable {

    public VirtualAnchor virtualAnchor;

    public IdentifierInfo identifierInfo;

    public VirtualResult(VirtualAnchor virtualAnchor, IdentifierInfo identifierInfo) {
        this.virtualAnchor = virtualAnchor;
        this.identifierInfo = identifierInfo;
    }

    /**
     * Only an offline voice has something to download.
     */
    public boolean isDownloaded() {
        // Online, user and distributed voices count as downloaded at once, while an offline voice
        // asks AnchorDownloadManager about this anchor. identifierInfo must not be null.
        return !identifierInfo.isOffline() || AnchorDownloadManager.getInstance().isDownloaded(virtualAnchor);
    }

    /**
     * Which engine speaks and with which voice.
     */
    public static class IdentifierInfo implements Serializable {

        public static final int ENGINE_ONLINE = 1;
        public static final int ENGINE_OFFLINE = 2;
        public static final int ENGINE_USER_VOICE = 3;
        /**
         * A voice of the distributed engine, limited to 2x speed.
         */
        public static final int ENGINE_DIS = 4;

        /**
         * One of the ENGINE_ constants; the is* checks compare against it, so any other value
         * makes all four of them false.
         */
        public int engineType;

        /**
         * The voice to use within the chosen engine.
         */
        public String voiceName;

        public IdentifierInfo(int engineType, String voiceName) {
            this.engineType = engineType;
            this.voiceName = voiceName;
        }

        public boolean isOnline() {
            return engineType == ENGINE_ONLINE;
        }

        public boolean isOffline() {
            return engineType == ENGINE_OFFLINE;
        }

        public boolean isUserVoice() {
            return engineType == ENGINE_USER_VOICE;
        }

        public boolean isDis() {
            return engineType == ENGINE_DIS;
        }
    }

    @Override
    public String toString() {
        return "VirtualResult{" + virtualAnchor + ", engine=" + identifierInfo.engineType + ", voice=" + identifierInfo.voiceName + "}";
    }
}
