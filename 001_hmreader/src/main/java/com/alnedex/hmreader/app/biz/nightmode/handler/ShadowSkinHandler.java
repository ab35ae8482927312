/*
 * Replaces the overlay image of a Fresco SimpleDraweeView with the skin drawable for the resource;
 * other views, and drawees without a hierarchy, are skipped.
 */
package com.alnedex.hmreader.app.biz.nightmode.handler;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.iflytek.lab.skin.SkinManager;

/**
 * Skin attribute "draweeShadow": the overlay (a shade in night mode) over a Fresco image.
 */
public class ShadowSkinHandler implements SkinManager.SkinAttrHandler {

    @Override
    public void apply(View view, int resId, boolean nightMode) {
        if (!(view instanceof SimpleDraweeView)) {
            return;
        }
        SimpleDraweeView draweeView = (SimpleDraweeView) view;
        if (!draweeView.hasHierarchy()) {
            return;
        }
        GenericDraweeHierarchy hierarchy = draweeView.getHierarchy();
        // A resource id of 0 removes the overlay rather than looking a drawable up.
        Drawable overlay = resId == 0 ? null : SkinManager.getInstance().getDrawable(resId);
        hierarchy.setOverlayImage(overlay);
    }
}
