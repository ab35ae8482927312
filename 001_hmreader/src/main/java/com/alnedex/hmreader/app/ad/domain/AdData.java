/*
 * Holds one native ad's texts, image and icon addresses, landing target, reporting address lists
 * and size in plain public fields. The type parameter T is the type of nativeData.
 */
package com.alnedex.hmreader.app.ad.domain;

import java.util.List;

/**
 * One native ad, whatever network it came from; nativeData keeps the network's own object for
 * its impression and click reports.
 */
public class AdData<T> {

    /**
     * "download" or "redirect".
     */
    public String type;
    public String title;
    public String subTitle;
    public String imgUrl;
    public String iconUrl;
    public String landingUrl;
    public String downloadType;
    public String packageName;
    public String deeplink;
    public String clickText;
    /**
     * These reporting lists for impression, click, download and install are never initialized
     * here, so each stays null until a loader fills it.
     */
    public List<String> imprUrls;
    public List<String> clickUrls;
    public List<String> instDownStartUrls;
    public List<String> instDownSuccUrls;
    public List<String> instInstallStartUrls;
    public List<String> instInstallSuccUrls;
    public int w;
    public int h;
    /**
     * Shown on the ad, e.g. "百度广告".
     */
    public String source;
    public T nativeData;
}
