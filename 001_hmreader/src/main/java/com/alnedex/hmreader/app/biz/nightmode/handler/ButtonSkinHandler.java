/*
 * Sets the drawable looked up through SkinManager for the given resource as a compound button's
 * check mark; other views are left unchanged.
 */
package com.alnedex.hmreader.app.biz.nightmode.handler;

import android.view.View;
import android.widget.CompoundButton;

import com.iflytek.lab.skin.SkinManager;

/**
 * Skin attribute "button": the check mark drawable of a check box, radio button or switch.
 */
public class ButtonSkinHandler implements SkinManager.SkinAttrHandler {

    @Override
    public void apply(View view, int resId, boolean nightMode) {
        if (view instanceof CompoundButton) {
            ((CompoundButton) view).setButtonDrawable(SkinManager.getInstance().getDrawable(resId));
        }
    }
}
