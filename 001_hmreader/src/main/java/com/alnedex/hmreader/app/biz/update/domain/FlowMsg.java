/*
 * Plain data that Gson reads from an answer's data object in FlowRemoteRepository.parseFlowMsg, so
 * field names must match the JSON keys; there are no setters.
 */
package com.alnedex.hmreader.app.biz.update.domain;

import java.io.Serializable;

/**
 * A promoted app ("flow"): where its APK is, whether it is downloaded silently on Wi-Fi
 * (downloadIsOpen 1), and how it is offered once downloaded (alertIsOpen 1 dialog, 2 forced).
 */
public class FlowMsg implements Serializable {

    private String flowAppName;
    private String flowAppPackageName;
    private String flowAppUrl;
    /**
     * Together with the package name it forms the stored APK name in buildFileVersion, so a new
     * version code means a new file.
     */
    private long flowAppVersionCode;
    private String flowTitle;
    private String flowContent;
    private int downloadIsOpen;
    private int alertIsOpen;

    public String getFlowAppName() {
        return flowAppName;
    }

    public String getFlowAppPackageName() {
        return flowAppPackageName;
    }

    public String getFlowAppUrl() {
        return flowAppUrl;
    }

    public long getFlowAppVersionCode() {
        return flowAppVersionCode;
    }

    public String getFlowTitle() {
        return flowTitle;
    }

    public String getFlowContent() {
        return flowContent;
    }

    public int getDownloadIsOpen() {
        return downloadIsOpen;
    }

    public int getAlertIsOpen() {
        return alertIsOpen;
    }
}
