/*
 * Changes only the selected half of the pair cached by TabTextColorHandler, then sets both, since
 * setTabTextColors takes both colours at once and the normal colour must be kept.
 */
package com.alnedex.hmreader.app.biz.nightmode.handler;

import android.view.View;

import com.iflytek.lab.skin.SkinManager;
import com.iflytek.lab.widget.tablayout.XTabLayout;

/**
 * Skin attribute "xTabSelectedTextColor": the text colour of the selected tab of an XTabLayout.
 */
public class TabSelectedColorHandler implements SkinManager.SkinAttrHandler {

    @Override
    public void apply(View view, int resId, boolean nightMode) {
        if (view instanceof XTabLayout) {
            int[] colors = TabTextColorHandler.colorsOf((XTabLayout) view);
            colors[1] = SkinManager.getInstance().getColor(resId);
            ((XTabLayout) view).setTabTextColors(colors[0], colors[1]);
        }
    }
}
