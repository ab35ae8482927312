/*
 * Keeps, per tab layout, the normal and selected colours last applied, so this handler and
 * TabSelectedColorHandler can each change one colour and still set both.
 */
package com.alnedex.hmreader.app.biz.nightmode.handler;

import android.view.View;

import com.iflytek.lab.skin.SkinManager;
import com.iflytek.lab.widget.tablayout.XTabLayout;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Skin attribute "xTabTextColor": the text colour of the unselected tabs of an XTabLayout.
 */
public class TabTextColorHandler implements SkinManager.SkinAttrHandler {

    /** The colours last set on each tab layout: {normal, selected}. */
    static final Map<XTabLayout, int[]> COLORS = new WeakHashMap<>();

    static int[] colorsOf(XTabLayout tabLayout) {
        // First access stores a default pair; the stored array itself is returned, so writes by
        // callers persist, and the weak keys let entries go with their layouts.
        int[] colors = COLORS.get(tabLayout);
        if (colors == null) {
            colors = new int[]{0xFF666666, 0xFFF26B3A};
            COLORS.put(tabLayout, colors);
        }
        return colors;
    }

    @Override
    public void apply(View view, int resId, boolean nightMode) {
        if (view instanceof XTabLayout) {
            int[] colors = colorsOf((XTabLayout) view);
            colors[0] = SkinManager.getInstance().getColor(resId);
            ((XTabLayout) view).setTabTextColors(colors[0], colors[1]);
        }
    }
}
