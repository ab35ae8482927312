/*
 * Holds one cloned voice's ids, name, icon and build status. Only status 2 counts as success, so
 * any other value, including an unset 0, reads as not ready.
 */
package com.alnedex.hmreader.app.biz.keepvoice.domain;

import java.io.Serializable;

/**
 * A voice the user cloned from his own recordings ("复刻我的声音"), as the server lists it.
 */
public class HMUserVoice implements Serializable {

    public static final int STATUS_MAKING = 1;
    public static final int STATUS_SUCCESS = 2;
    public static final int STATUS_FAILED = 3;

    public String batchId;
    public String voiceId;
    public String voiceName;
    public String iconUrl;
    public int status;

    public boolean isSuccess() {
        return status == STATUS_SUCCESS;
    }
}
