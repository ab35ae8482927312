/*
 * Lets callers ask whether the guide is still due, and record that it has been shown.
 */
package com.alnedex.hmreader.app.biz.guide;

import android.content.Context;

import com.alnedex.hmreader.app.biz.IBaseModule;

/**
 * The one-time guide over the voice tab of the main screen.
 */
public interface ITabGuideModule extends IBaseModule {

    boolean isNeedShowTabGuide(Context context);

    void markTabGuideShown(Context context);
}
