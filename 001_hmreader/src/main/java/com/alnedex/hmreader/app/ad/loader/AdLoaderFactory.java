/*
 * Returns a new loader on every call. Because "ifly".equals is used, a null or unknown platform
 * safely falls through to BaiduAdLoader.
 */
package com.alnedex.hmreader.app.ad.loader;

import android.content.Context;

/**
 * The loader of an ad network: "ifly" for the iFly network, Baidu otherwise.
 */
public class AdLoaderFactory {

    public static AdLoader create(Context context, String platform) {
        if ("ifly".equals(platform)) {
            return new IflyAdLoader();
        }
        return new BaiduAdLoader(context);
    }
}
