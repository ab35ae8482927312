/*
 * Hosts one WebSearchFragment under the "search" tag and passes back presses to it. On recreation
 * the fragment is found by tag and shown instead of being added again. onBackPressed uses the
 * default handling only when the fragment reports the press unhandled or no fragment is current.
 */
package com.alnedex.hmreader.app.biz.book.search.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.BackEventHandler;
import com.alnedex.hmreader.app.base.HMBaseActivity;

/**
 * Description: 网络搜索组件
 */
public class WebSearchActivity extends HMBaseActivity {

    private FragmentManager fragmentManager;

    private WebSearchFragment searchFragment;
    private BackEventHandler currentFragment;

    public static void webSearch(Context context) {
        context.startActivity(new Intent(context, WebSearchActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_search);
        fragmentManager = getSupportFragmentManager();
        searchFragment = (WebSearchFragment) fragmentManager.findFragmentByTag("search");
        showSearchFragment();

    }

    private void showSearchFragment() {
        // A new fragment is built from the launching intent. commitAllowingStateLoss lets the
        // transaction commit even after the activity state has been saved.
        if (currentFragment == null || currentFragment != searchFragment) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (searchFragment == null) {
                searchFragment = WebSearchFragment.newInstance(getIntent());
                transaction.add(R.id.web_search_root, searchFragment, "search");
            } else {
                transaction.show(searchFragment);
            }
            currentFragment = searchFragment;
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        // handleBackEvent returning true consumes the press; returning false passes it to the
        // default handling.
        if (currentFragment != null) {
            if (!currentFragment.handleBackEvent()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }
}
