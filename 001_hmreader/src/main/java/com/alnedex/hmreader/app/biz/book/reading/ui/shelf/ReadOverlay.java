/*
 * Shows a one-time guide overlay on top of the given root and removes it on tap. The shown flag is
 * saved as soon as the overlay is added, so the guide is not shown again even if the user leaves
 * without tapping. overlayView also keeps a second copy from being added while one is still up.
 */
package com.alnedex.hmreader.app.biz.book.reading.ui.shelf;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.iflytek.lab.util.PreferenceUtils;
import com.alnedex.hmreader.R;

/**
 * 第一次打开阅读器时的操作引导（点左侧上一页、中间菜单、右侧下一页），点一下关闭，只显示一次。
 */
public class ReadOverlay {
    private static final String KEY_SHOWN = "key.read.overlay.shown";
    private View overlayView;

    public void show(Fragment fragment, final ViewGroup root) {
        // A null root, an overlay already showing, a detached fragment or a stored shown flag each
        // make show a no-op.
        if (root == null || overlayView != null || fragment.getContext() == null
                || PreferenceUtils.getInstance().getBoolean(KEY_SHOWN, false)) {
            return;
        }
        overlayView = LayoutInflater.from(fragment.getContext()).inflate(R.layout.layout_read_overlay, root, false);
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                root.removeView(overlayView);
                overlayView = null;
            }
        });
        root.addView(overlayView);
        PreferenceUtils.getInstance().putBooleanAsync(KEY_SHOWN, true);
    }
}
