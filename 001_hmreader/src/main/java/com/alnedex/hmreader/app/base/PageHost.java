/*
 * Gives access to the activity that a host page belongs to.
 */
package com.alnedex.hmreader.app.base;

import android.app.Activity;

/**
 * A page (usually a fragment) that panels and tips are shown on top of.
 */
public interface PageHost {
    Activity getActivity();
}
