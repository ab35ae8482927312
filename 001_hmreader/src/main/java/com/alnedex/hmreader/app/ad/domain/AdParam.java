/*
 * Built by AppAdConfigs.AdConfig.toAdParam and passed to an ad loader, which chooses nothing
 * itself beyond what these fields say.
 */
package com.alnedex.hmreader.app.ad.domain;

/**
 * What an ad request asks for: the ad unit, its size and the app as registered with the network.
 */
public class AdParam {

    /**
     * "baidu" or "ifly".
     */
    public String platform;
    public String unitId;
    public int w;
    public int h;
    public String platformAppId;
    public String platformAppName;
    public String platformAppPackageName;
}
