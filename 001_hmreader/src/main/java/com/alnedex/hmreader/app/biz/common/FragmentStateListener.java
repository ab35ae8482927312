/*
 * Times support-library fragments the same way ActivityStateListener times activities:
 * PageStatistics opens a page named by the fragment's simple class name on resume and closes it on
 * pause.
 */
package com.alnedex.hmreader.app.biz.common;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.alnedex.hmreader.common.util.PageStatistics;

/**
 * Times every fragment as a page of the statistics, from resume to pause.
 */
public class FragmentStateListener extends FragmentManager.FragmentLifecycleCallbacks {

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment f) {
        PageStatistics.onPageStart(f.getClass().getSimpleName());
    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment f) {
        PageStatistics.onPageEnd(f.getClass().getSimpleName());
    }
}
