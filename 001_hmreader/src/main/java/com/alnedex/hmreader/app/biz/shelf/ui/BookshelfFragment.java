/*
 * Hosts the bookshelf screen on top of BookShelfFragment, using the AndroidAnnotations notifier
 * pattern to bind views and click handlers. onCreate installs this fragment's own notifier,
 * registers itself on it, loads the animations and subscribes to a local refresh broadcast.
 * onCreateView keeps the root view, and onViewCreated fires the notifier, which calls
 * onViewChanged to look up views through internalFindViewById and attach listeners. The shared
 * view fields are filled in onViewChanged and cleared in onDestroyView. Each matching local
 * broadcast reloads the shelf data until onDestroy unregisters the receiver.
 */
package com.alnedex.hmreader.app.biz.shelf.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.lab.widget.GridViewWithHeaderAndFooter;
import com.alnedex.hmreader.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * desc: 书架
 *
 */
public final class BookshelfFragment extends BookShelfFragment implements HasViews, OnViewChangedListener {

    /**
     * Root of the current view hierarchy; internalFindViewById searches only inside it, so it is
     * null before onCreateView and after onDestroyView.
     */
    private View rootView;
    /**
     * Notifier owned by this fragment; onCreate installs it as the current one while registering,
     * and onViewCreated fires it.
     */
    private final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes viewNotifier the current notifier so the registerOnViewChangedListener call inside
        // loadAnimations attaches this fragment to it; the previous notifier is put back on the
        // last line.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier);
        loadAnimations(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Registered after loadAnimations because that is where the refresh action is added to
        // receiverFilter; registering first would use a filter with no actions.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, receiverFilter);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when no view exists yet or it was destroyed, which is why onViewChanged
        // checks each looked-up view for null.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the superclass's view when it supplies one, and inflates fragment_bookshelf only
        // when it returns null.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_bookshelf, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every view reference once the view is gone so the fragment does not keep the old
        // hierarchy alive; onViewChanged assigns them again when a new view is created.
        rootView = null;
        bookGridView = null;
        editDoneView = null;
        searchView = null;
        moreButton = null;
        signButton = null;
        editTitleView = null;
        selectedCountView = null;
        editBottomBar = null;
        contentContainer = null;
    }

    private void loadAnimations(Bundle savedInstanceState) {
        // Registers on whichever notifier is current, which onCreate has just set to viewNotifier.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        {
            slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.book_reading_toolbar_top_enter);
            slideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.book_reading_toolbar_top_exit);
            menuShowAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.bookshelf_display_export_window);
            menuHideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.bookshelf_close_export_window);
            // Only broadcasts carrying this action reach refreshReceiver.
            receiverFilter.addAction("com.iflytek.ggread.action_REFRESH_SHELF");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged(this) on the listeners registered in onCreate, after the superclass
        // has finished its own view setup.
        viewNotifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id missing from the layout gives null; only the views used below for listeners are
        // checked before use.
        bookGridView = (GridViewWithHeaderAndFooter) hasViews.internalFindViewById(R.id.book_grid);
        editDoneView = (TextView) hasViews.internalFindViewById(R.id.cancel);
        searchView = (TextView) hasViews.internalFindViewById(R.id.btn_search);
        moreButton = (ImageView) hasViews.internalFindViewById(R.id.btn_more);
        signButton = (ImageView) hasViews.internalFindViewById(R.id.btn_sign);
        editTitleView = (TextView) hasViews.internalFindViewById(R.id.select_all);
        selectedCountView = (TextView) hasViews.internalFindViewById(R.id.deleteBookBtn);
        editBottomBar = (LinearLayout) hasViews.internalFindViewById(R.id.delete_layout);
        contentContainer = (ViewGroup) hasViews.internalFindViewById(R.id.float_window_bookshelf);
        View searchLayout = hasViews.internalFindViewById(R.id.search);
        {
            if (editDoneView != null) {
                editDoneView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BookshelfFragment.this.exitEditModeAndRefresh();
                    }
                });
            }
            if (editTitleView != null) {
                editTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BookshelfFragment.this.selectAll();
                    }
                });
            }
            if (searchLayout != null) {
                searchLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BookshelfFragment.this.openSearch();
                    }
                });
            }
            if (editBottomBar != null) {
                editBottomBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BookshelfFragment.this.deleteSelected();
                    }
                });
            }
            // Runs after every view field has been assigned, so it can use them.
            setupHeaderView();
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the registration from onCreate; it runs before super.onDestroy while getActivity
        // is still available.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    /**
     * Built with the fragment itself, so it already exists when onCreate adds the refresh action
     * and registers with it.
     */
    private final IntentFilter receiverFilter = new IntentFilter();

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the shelf for each matching local broadcast received between onCreate and
            // onDestroy.
            BookshelfFragment.this.loadShelfData();
        }
    };
}
