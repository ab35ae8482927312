/*
 * Parsed update answer using Gson naming. The two flag methods turn the force flag and updateType
 * into one of three outcomes: forced, remind, or neither.
 */
package com.alnedex.hmreader.app.biz.update.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A new client version as the update check describes it. updateType 1 asks the user (remind),
 * 2 (or isForce) must be installed.
 */
public class UpdateMsg implements Serializable {

    public static final int TYPE_REMIND = 1;
    public static final int TYPE_FORCE = 2;

    /**
     * Filled from the JSON key isForce, not force.
     */
    @SerializedName("isForce")
    private boolean force;
    private String updateContent;
    private String updateTime;
    private int updateType;
    private String updateUrl;
    private String updateVersion;
    private long updateVersionCode;

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean isFroceUpdate() {
        // Either signal forces the update: isForce true with updateType 1 is still forced.
        return force || updateType == TYPE_FORCE;
    }

    public boolean isRemindUpdate() {
        // Type 1 only counts when nothing forces. Any other type, 0 for instance, gives neither
        // remind nor forced.
        return !isFroceUpdate() && updateType == TYPE_REMIND;
    }

    public String getUpdateContent() {
        return updateContent;
    }

    public void setUpdateContent(String updateContent) {
        this.updateContent = updateContent;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public String getUpdateVersion() {
        return updateVersion;
    }

    public void setUpdateVersion(String updateVersion) {
        this.updateVersion = updateVersion;
    }

    public long getUpdateVersionCode() {
        return updateVersionCode;
    }

    public void setUpdateVersionCode(long updateVersionCode) {
        this.updateVersionCode = updateVersionCode;
    }
}
