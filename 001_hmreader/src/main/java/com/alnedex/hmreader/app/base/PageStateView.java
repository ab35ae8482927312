/*
 * Builds a white overlay with a centred spinner and a centred failure column (an optional image
 * above a text). attach adds it hidden over a parent's content; showLoading and showError each
 * make it visible, raise it and pick which child shows, while hide only hides the whole layer. The
 * reload tap is wired once in the constructor and reads whichever listener is set at tap time.
 */
package com.alnedex.hmreader.app.base;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnedex.hmreader.R;

/**
 * The loading / load-failed layer that pages put over their content. Tapping the failure shows
 * the loading state again and calls the reload listener.
 */
class PageStateView extends FrameLayout {

    private final ProgressBar progressBar;
    private final LinearLayout errorLayout;
    private final ImageView errorImage;
    private final TextView errorText;
    private OnReloadListener reloadListener;

    PageStateView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        // Being clickable, the layer takes touches itself, so the content underneath gets no taps
        // while it is visible.
        setClickable(true);
        progressBar = new ProgressBar(context);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        errorLayout = new LinearLayout(context);
        errorLayout.setOrientation(LinearLayout.VERTICAL);
        errorLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        errorImage = new ImageView(context);
        // The image stays hidden until setErrorImage is given a non-zero resource.
        errorImage.setVisibility(GONE);
        errorLayout.addView(errorImage);
        errorText = new TextView(context);
        errorText.setText(R.string.base_load_failed);
        errorText.setTextColor(Color.GRAY);
        errorLayout.addView(errorText);
        errorLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the tap does nothing and the failure stays on screen.
                if (reloadListener != null) {
                    // Loading is shown before the callback, so a listener that calls showError or
                    // hide synchronously has the last word.
                    showLoading();
                    reloadListener.onClickReload();
                }
            }
        });
        addView(errorLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Puts the layer over the parent's content: as the last child of a FrameLayout or
     * RelativeLayout, filling it.
     */
    static PageStateView attach(ViewGroup parent) {
        PageStateView view = new PageStateView(parent.getContext());
        // The params match the parent's type; any parent other than a RelativeLayout gets
        // FrameLayout params.
        ViewGroup.LayoutParams params = parent instanceof RelativeLayout
                ? new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        parent.addView(view, params);
        // Hidden until the first show call, even though it already sits above the content.
        view.setVisibility(GONE);
        return view;
    }

    void showLoading() {
        setVisibility(VISIBLE);
        // Moves the layer to the end of its parent's children, so it also covers views added after
        // attach.
        bringToFront();
        progressBar.setVisibility(VISIBLE);
        errorLayout.setVisibility(GONE);
    }

    void showError() {
        setVisibility(VISIBLE);
        bringToFront();
        progressBar.setVisibility(GONE);
        errorLayout.setVisibility(VISIBLE);
    }

    void hide() {
        setVisibility(GONE);
    }

    void setErrorImage(int resId) {
        errorImage.setImageResource(resId);
        // A resource id of 0 means no image, and the image view is removed from the layout.
        errorImage.setVisibility(resId != 0 ? VISIBLE : GONE);
    }

    void setErrorText(String text) {
        errorText.setText(text);
    }

    void setReloadListener(OnReloadListener listener) {
        this.reloadListener = listener;
    }
}
