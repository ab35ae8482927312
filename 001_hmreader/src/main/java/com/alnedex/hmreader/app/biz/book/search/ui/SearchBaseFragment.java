/*
 * Gives search pages a loading view and a state view that share the screen. initStateView hides
 * the state view and shows the loading view. setStateView hides the loading view and shows the
 * state view only for the two failure states. Tapping the state view calls reloadData, which swaps
 * the two views back and asks the reload listener to load again. initStateView must run before the
 * other calls for them to have any effect. The fragment arguments are also exposed as a log bundle
 * and a page path.
 */
package com.alnedex.hmreader.app.biz.book.search.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.OnReloadListener;

/**
 * Base of the search result pages: a loading view while the first answer is awaited and a state
 * view for failures that reloads when tapped.
 */
public class SearchBaseFragment extends Fragment {

    /** the request failed */
    public static final int STATE_FAILED = 1;
    /** there is no network */
    public static final int STATE_NETWORK_ERROR = 2;
    /** the content is shown */
    public static final int STATE_CONTENT = 3;

    private View stateView;
    private View loadingView;
    private OnReloadListener reloadListener;

    /**
     * @param stateView the state view, or a view holding it (id state_view)
     */
    protected void initStateView(View stateView, View loadingView) {
        // findViewById also matches the view itself, so this finds the state view whether it was
        // passed directly or inside a parent holding it.
        View inner = stateView == null ? null : stateView.findViewById(R.id.state_view);
        this.stateView = inner != null ? inner : stateView;
        // The parameter is pointed at the resolved view, so the rest of the method hides and wires
        // the inner view rather than its parent.
        stateView = this.stateView;
        this.loadingView = loadingView;
        if (stateView != null) {
            stateView.setVisibility(View.GONE);
            stateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadData();
                }
            });
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    protected void setStateView(int state) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (stateView == null) {
            return;
        }
        // Any other state, STATE_CONTENT included, just hides the state view.
        if (state == STATE_FAILED || state == STATE_NETWORK_ERROR) {
            stateView.setVisibility(View.VISIBLE);
            TextView text = (TextView) stateView.findViewById(R.id.state_text);
            if (text != null) {
                text.setText(state == STATE_FAILED ? R.string.search_state_failed : R.string.search_state_network);
            }
        } else {
            stateView.setVisibility(View.GONE);
        }
    }

    protected void setOnClickReloadListener(OnReloadListener listener) {
        this.reloadListener = listener;
    }

    protected void reloadData() {
        if (stateView != null) {
            // The state view is hidden before the listener runs, so the next setStateView call
            // decides again what to show.
            stateView.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        if (reloadListener != null) {
            reloadListener.onClickReload();
        }
    }

    /**
     * A copy of the arguments, which carry the caller's log values; callers may add to it.
     */
    public Bundle getLogBundle() {
        Bundle args = getArguments();
        // A new Bundle is made on each call, so additions by the caller never reach the fragment's
        // arguments.
        return args == null ? new Bundle() : new Bundle(args);
    }

    public String getPagePath() {
        Bundle args = getArguments();
        return args == null ? null : args.getString("path");
    }
}
