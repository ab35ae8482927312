package com.alnedex.hmreader;

import com.alnedex.hmreader.app.biz.common.HMApp;
import com.facebook.soloader.SoLoader;

/** The app under Robolectric: Fresco's native-library loader has no library folder here, so it runs in its test mode. */
public class HMTestApp extends HMApp {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
