/*
 * Contract for loading one ad for a placement and reporting its lifecycle to a listener.
 */
package com.alnedex.hmreader.app.ad.loader;

import android.content.Context;

import com.alnedex.hmreader.app.ad.domain.AdParam;
import com.alnedex.hmreader.app.ad.listener.AdListener;

public interface AdLoader {
    void load(Context context, AdParam adParams, AdListener listener);
}
