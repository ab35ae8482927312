/*
 * Reuses the holder with the banner position, type 3 and the banner layout, keeping the inflated
 * layout parameters so the banner is placed as its layout defines.
 */
package com.alnedex.hmreader.app.biz.oppact;

import android.view.View;
import android.view.ViewGroup;

import com.alnedex.hmreader.R;

/**
 * A banner activity across the top of a page (the shelf header): its picture and a close button.
 */
public class OppActBannerView extends OppActBannerHolder {

    public OppActBannerView(String key, ViewGroup bannerParent) {
        super(key, bannerParent, POSITION_BANNER, 3, R.layout.oppact_banner_view);
    }

    @Override
    protected ViewGroup.LayoutParams layoutParams(View view) {
        return view.getLayoutParams();
    }
}
