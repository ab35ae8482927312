/*
 * Opens a URL in a screen with a title bar and a back button over a BrowserFragment. The start
 * helpers pack the title, URL, page id and category id as extras. onCreate reads the title, URL
 * and page id back and adds the fragment only once. The page id then names the screen for
 * statistics. Back presses go to the fragment first, and the screen closes only when the fragment
 * does not take the press.
 */
package com.alnedex.hmreader.app.biz.common.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMBaseActivity;

/**
 * A page of the app shown as H5: a title bar over a BrowserFragment.
 */
public class HMWebViewActivity extends HMBaseActivity {

    /**
     * Extra keys written by start; onCreate reads the title, URL and page id back under the same
     * keys.
     */
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_PAGE_ID = "page.id";
    private static final String EXTRA_CATEGORY_ID = "category.id";

    private BrowserFragment browserFragment;
    private String pageId;

    public static void start(Context context, String title, String url) {
        start(context, title, url, null, null);
    }

    public static void start(Context context, String title, String url, String pageId) {
        start(context, title, url, pageId, null);
    }

    /** pageId names the page for the statistics; categoryId is the category a list page shows. */
    public static void start(Context context, String title, String url, String pageId, String categoryId) {
        Intent intent = new Intent(context, HMWebViewActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_PAGE_ID, pageId);
        intent.putExtra(EXTRA_CATEGORY_ID, categoryId);
        // A context that is not an Activity, such as the application, has no task to join. Android
        // refuses startActivity from it unless FLAG_ACTIVITY_NEW_TASK is set.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c2_activity_web);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        pageId = getIntent().getStringExtra(EXTRA_PAGE_ID);
        ((TextView) findViewById(R.id.title)).setText(title);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // After a recreation the fragment manager has already restored the fragment in
        // R.id.fragment. A new one is built and added only when none is found, because adding it
        // every time would stack a second browser on the first.
        browserFragment = (BrowserFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (browserFragment == null) {
            browserFragment = BrowserFragment.newInstance(title, getIntent().getStringExtra(EXTRA_URL), getLogBundle());
            // commitAllowingStateLoss does not throw when the activity state has already been
            // saved.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, browserFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public String getStatisticsPageName2() {
        // Without a page id from the intent, the base class's page name is used.
        return pageId != null ? pageId : super.getStatisticsPageName2();
    }

    @Override
    public void onBackPressed() {
        // If goBack returns true, the fragment has taken the press. If it returns false, or there
        // is no fragment, the press falls through to the normal back handling, which closes the
        // screen.
        if (browserFragment == null || !browserFragment.goBack()) {
            super.onBackPressed();
        }
    }
}
