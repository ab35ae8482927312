/*
 * AdManager calls both methods with its splash type; subclasses override only what they need.
 */
package com.alnedex.hmreader.app.ad.listener;

/**
 * Optional hooks on a splash ad's display and click; all do nothing by default.
 */
public abstract class AdEventListener {

    public void onAdShown(int adType) {
    }

    public void onAdClicked(int adType) {
    }
}
