// Stand-in for the maker's speech-synthesis engine settings (the stand-in engine calls no server).
package com.iflytek.ys.common.speech.entities;

public class TTSEngineConfig {
    public String downloadFrom;
    public int timeout;
    public String mscAppId;
    public String dripMscAppId;
    public String mscServerUrl;
    public String dripServerUrl;
    public String uid;

    public void setDownloadFrom(String downloadFrom) {
        this.downloadFrom = downloadFrom;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setMscAppId(String mscAppId) {
        this.mscAppId = mscAppId;
    }

    public void setDripMscAppId(String dripMscAppId) {
        this.dripMscAppId = dripMscAppId;
    }

    public void setMSCServerUrl(String url) {
        this.mscServerUrl = url;
    }

    public void setDripServerUrl(String url) {
        this.dripServerUrl = url;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
