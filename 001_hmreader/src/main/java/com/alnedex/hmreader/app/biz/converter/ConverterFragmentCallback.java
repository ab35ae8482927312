/*
 * A fragment lifecycle callback that remembers the most recently resumed fragment in a static weak
 * reference, so any code can ask which fragment is in front without keeping it alive. A pause
 * clears the reference only when the paused fragment is the one stored.
 */
package com.alnedex.hmreader.app.biz.converter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.iflytek.lab.util.Logging;

import java.lang.ref.WeakReference;

/**
 * Keeps track of the fragment last resumed in the app (the reader, the listener, a tab).
 */
public class ConverterFragmentCallback extends FragmentManager.FragmentLifecycleCallbacks {

    private static WeakReference<Fragment> resumed = new WeakReference<>(null);

    public static Fragment getResumedFragment() {
        return resumed.get();
    }

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment f) {
        resumed = new WeakReference<>(f);
        Logging.d("ConverterFragment", "resumed: " + f.getClass().getSimpleName());
    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment f) {
        // This is an identity check: if B resumed after A, A's later pause leaves B in place.
        if (resumed.get() == f) {
            resumed = new WeakReference<>(null);
        }
    }
}
