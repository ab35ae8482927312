/*
 * Gives fragments the services of their host page. Calls for toasts, the loading dialog, the tool
 * bar and the tab bar go to the activity when it is an HMBaseActivity and do nothing otherwise;
 * showToast alone falls back to a plain Toast. The loading layer is the fragment's own
 * PageStateView, attached to its root view on first use. On each resume the fragment updates the
 * title's play button from the state the activity last received; the activity also calls
 * btnPlayFragment on every player state change.
 */
package com.alnedex.hmreader.app.base;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.alnedex.hmreader.R;

/**
 * Base of the app's fragments: a chance to handle the back key, statistics page names and path,
 * and the host page's toasts, loading dialog, tool bar and tab bar. The fragment's own
 * loading layer goes over its view.
 */
public class BackEventHandler extends Fragment {

    /**
     * Stays null until showLoadingView finds a root view that is a ViewGroup.
     */
    private PageStateView pageStateView;

    /**
     * Returns true when the fragment consumed the back key.
     */
    public boolean handleBackEvent() {
        // The default of false leaves the back key to the host.
        return false;
    }

    protected String getStatisticsPageName() {
        return getClass().getSimpleName();
    }

    /**
     * A public way into the protected name, which subclasses may override.
     */
    public String getStatisticsPageName2() {
        return getStatisticsPageName();
    }

    /**
     * The host page's path followed by this fragment's page name.
     */
    public String getPagePath() {
        // With an activity path of "Main" and a fragment named "BookFragment" the result is
        // "Main/BookFragment". With no HMThemeBaseActivity host or an empty path, it is just
        // "BookFragment".
        Activity activity = getActivity();
        String parent = activity instanceof HMThemeBaseActivity ? ((HMThemeBaseActivity) activity).getPagePath() : null;
        String name = getStatisticsPageName();
        return parent == null || parent.length() == 0 ? name : parent + "/" + name;
    }

    public Bundle getLogBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(HMThemeBaseActivity.KEY_PAGE_PATH, getPagePath());
        return bundle;
    }

    /**
     * null when the fragment is detached or hosted by another kind of activity. Every helper that
     * uses it then does nothing.
     */
    private HMBaseActivity host() {
        Activity activity = getActivity();
        return activity instanceof HMBaseActivity ? (HMBaseActivity) activity : null;
    }

    public void showToast(String text) {
        HMBaseActivity host = host();
        if (host != null) {
            host.showToast(text);
        } else if (getContext() != null) {
            Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

    public void showToast(int resId) {
        // getString throws while the fragment is not attached, so the call is skipped then.
        if (isAdded()) {
            showToast(getString(resId));
        }
    }

    public void showLoadingDialog(boolean cancelable) {
        HMBaseActivity host = host();
        if (host != null) {
            host.showLoadingDialog(cancelable);
        }
    }

    public void showLoadingDialog(String message, boolean cancelable) {
        HMBaseActivity host = host();
        if (host != null) {
            host.showLoadingDialog(message, cancelable);
        }
    }

    public void hideLoadingDialog() {
        HMBaseActivity host = host();
        if (host != null) {
            host.hideLoadingDialog();
        }
    }

    public void showLoadingView() {
        // Before the view exists, or when the root is not a ViewGroup, nothing is attached and
        // nothing is shown.
        if (pageStateView == null && getView() instanceof ViewGroup) {
            pageStateView = PageStateView.attach((ViewGroup) getView());
        }
        if (pageStateView != null) {
            pageStateView.showLoading();
        }
    }

    public void hideLoadingView() {
        if (pageStateView != null) {
            pageStateView.hide();
        }
    }

    public void hideToolBar() {
        HMBaseActivity host = host();
        if (host != null) {
            host.hideToolBar();
        }
    }

    public void showToolBar() {
        HMBaseActivity host = host();
        if (host != null) {
            host.showToolBar();
        }
    }

    public void hideTabLayout() {
        HMBaseActivity host = host();
        if (host != null) {
            host.hideTabLayout();
        }
    }

    public void showTabLayout() {
        HMBaseActivity host = host();
        if (host != null) {
            host.showTabLayout();
        }
    }

    public void setTitle(String title) {
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The player may have changed state while this fragment was hidden, so the button is
        // refreshed on every resume.
        btnPlayFragment();
    }

    /**
     * Called when the player's state changes: updates the title's play button.
     */
    public void btnPlayFragment() {
        // Subclasses override this to pass a different animation or to change how the button is
        // handled.
        startPlay(R.drawable.audio_animation);
    }

    /**
     * Shows the given animation on the title's play button (R.id.btn_title_play) while the
     * player plays, and stops it otherwise.
     */
    protected void startPlay(int animationRes) {
        // When the fragment has no view or no such ImageView, this does nothing.
        View view = getView() == null ? null : getView().findViewById(R.id.btn_title_play);
        if (!(view instanceof ImageView)) {
            return;
        }
        ImageView button = (ImageView) view;
        boolean playing = HMBaseActivity.isPlayerPlaying();
        // The image is replaced only while playing. When not playing, the current drawable is kept
        // and, if it is an animation, stopped on its current frame.
        if (playing) {
            button.setImageResource(animationRes);
        }
        Drawable drawable = button.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            if (playing) {
                ((AnimationDrawable) drawable).start();
            } else {
                ((AnimationDrawable) drawable).stop();
            }
        }
    }
}
