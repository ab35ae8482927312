/*
 * Filled by Gson, either from the request's answer or from the cached raw answer. With no
 * annotations, each field name has to match its JSON key.
 */
package com.alnedex.hmreader.app.ad.domain;

/**
 * The server's ad settings, one per place where the app can show an ad.
 */
public class AppAdConfigs {

    public AdConfig splashConfig;

    public AdConfig bookContentLastPageConfig;

    public static class AdConfig {
        /**
         * 1: ads are shown here.
         */
        public int ifOpen;
        /**
         * "baidu" or "ifly".
         */
        public String platform;
        public String unitId;
        public int w;
        public int h;
        public String appId;
        public String appName;
        public String packageName;
        /**
         * How long a splash ad stays, in seconds.
         */
        public int showSeconds;

        /**
         * Copies the request fields and renames appId, appName and packageName to their
         * platformApp names. ifOpen and showSeconds are not copied, so AdManager reads them from
         * the AdConfig itself.
         */
        public AdParam toAdParam() {
            AdParam param = new AdParam();
            param.platform = platform;
            param.unitId = unitId;
            param.w = w;
            param.h = h;
            param.platformAppId = appId;
            param.platformAppName = appName;
            param.platformAppPackageName = packageName;
            return param;
        }
    }
}
