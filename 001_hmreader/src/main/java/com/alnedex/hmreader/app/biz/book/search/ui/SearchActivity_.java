/*
 * Launched in place of SearchActivity. It reads the "key" extra into keyword, loads the search
 * layout, binds the parent's view fields by id and wires the clear, back and clear-history
 * buttons, then calls setView. The order in onCreate matters: the view-change listener and the
 * extras are set up before super.onCreate, and the later setContentView triggers onViewChanged. So
 * keyword is known and every view field is set by the time setView runs. Static intent builders
 * offer another way to start it from a context or a fragment.
 */
package com.alnedex.hmreader.app.biz.book.search.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.iflytek.lab.widget.NoScrollListView;
import com.iflytek.lab.widget.tablayout.XTabLayout;
import com.alnedex.hmreader.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SearchActivity_ extends SearchActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Must match the extra name that SearchActivity.start writes.
     */
    public static final String KEY_EXTRA = "key";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier =
                OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_search_layout2);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged((HasViews) this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged((HasViews) this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged((HasViews) this);
    }

    public static SearchActivityIntentBuilder intent(Context context) {
        return new SearchActivityIntentBuilder(context);
    }

    public static SearchActivityIntentBuilder intent(Fragment fragment) {
        return new SearchActivityIntentBuilder(fragment);
    }

    public static SearchActivityIntentBuilder intent(android.support.v4.app.Fragment fragment) {
        return new SearchActivityIntentBuilder(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.shelfList = ((NoScrollListView) hasViews.internalFindViewById(R.id.search_shelf_book_list));
        this.suggestList = ((NoScrollListView) hasViews.internalFindViewById(R.id.search_suggest_list));
        this.hotKeyGrid = ((GridView) hasViews.internalFindViewById(R.id.hot_key_content_layout));
        this.historyFlow = ((FlowLayout) hasViews.internalFindViewById(R.id.history_key_content_layout));
        this.searchEdit = ((EditText) hasViews.internalFindViewById(R.id.search_edit));
        this.submitButton = hasViews.internalFindViewById(R.id.btn_submit);
        this.hotKeyLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.hot_key_layout));
        this.historyLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.history_key_layout));
        this.shelfLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.search_shelf_book_layout));
        this.tabLayout = ((XTabLayout) hasViews.internalFindViewById(R.id.tabLayout));
        this.resultSeparator = hasViews.internalFindViewById(R.id.search_result_sep);
        this.resultPager = ((ViewPager) hasViews.internalFindViewById(R.id.viewPager));
        this.resultTip = hasViews.internalFindViewById(R.id.search_result_tip);
        View view_clear_btn = hasViews.internalFindViewById(R.id.clear_btn);
        View view_btn_back = hasViews.internalFindViewById(R.id.btn_back);
        View view_btn_history_refresh = hasViews.internalFindViewById(R.id.btn_history_refresh);
        if (view_clear_btn != null) {
            view_clear_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SearchActivity_.this.clickClearBtn();
                }
            });
        }
        if (view_btn_back != null) {
            view_btn_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SearchActivity_.this.clickClearBack();
                }
            });
        }
        if (view_btn_history_refresh != null) {
            view_btn_history_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SearchActivity_.this.clickClearHistoryKey();
                }
            });
        }
        setView();
    }

    private void injectExtras_() {
        // keyword is overwritten only when the extra is present, so an intent without "key" leaves
        // the earlier value in place.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(KEY_EXTRA)) {
                this.keyword = extras_.getString(KEY_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent intent) {
        super.setIntent(intent);
        injectExtras_();
    }

    /**
     * The fragment constructors take the context from the fragment's activity, so the fragment
     * must be attached when the builder is made.
     */
    public static class SearchActivityIntentBuilder
            extends ActivityIntentBuilder<SearchActivityIntentBuilder> {

        private android.support.v4.app.Fragment supportFragment;
        private Fragment appFragment;

        public SearchActivityIntentBuilder(Context context) {
            super(context, SearchActivity_.class);
        }

        public SearchActivityIntentBuilder(Fragment fragment) {
            super(fragment.getActivity(), SearchActivity_.class);
            appFragment = fragment;
        }

        public SearchActivityIntentBuilder(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), SearchActivity_.class);
            this.supportFragment = fragment;
        }

        @Override
        public org.androidannotations.api.builder.PostActivityStarter startForResult(int requestCode) {
            if (supportFragment != null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else if (appFragment != null) {
                appFragment.startActivityForResult(intent, requestCode, lastOptions);
            } else if (context instanceof android.app.Activity) {
                android.support.v4.app.ActivityCompat.startActivityForResult((android.app.Activity) context, intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new org.androidannotations.api.builder.PostActivityStarter(context);
        }
    }
}
