/*
 * Finds the shelf fragments among an activity's support fragments and tells each one that is still
 * added to refresh. Activities that are not a FragmentActivity are skipped.
 */
package com.alnedex.hmreader.common.util;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.alnedex.hmreader.app.biz.shelf.ui.BookShelfFragment;

/**
 * Refreshes the bookshelf of an activity (after coming back from the reader or the listener).
 */
public class ReadShelfHelper {

    public static void refreshShelf(Activity activity) {
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            // Fragments that the manager lists but that are not currently added are left alone.
            if (fragment instanceof BookShelfFragment && fragment.isAdded()) {
                ((BookShelfFragment) fragment).refresh();
            }
        }
    }
}
