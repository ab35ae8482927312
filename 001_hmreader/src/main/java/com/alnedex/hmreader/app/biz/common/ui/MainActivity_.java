/*
 * Extends MainActivity to set its layout and fill its view fields, and offers an intent builder to
 * open it from a context or from either kind of fragment. onCreate makes this instance's notifier
 * the current one so that init_ registers the activity as a listener on it, then restores the
 * previous notifier. Each setContentView afterwards tells the notifier, which calls onViewChanged
 * to look up the toolbar, tab bar, splash views and tab guide. Because the layout is set only
 * after super.onCreate returns, these fields are still null while MainActivity.onCreate runs.
 */
package com.alnedex.hmreader.app.biz.common.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alnedex.hmreader.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that sets the layout of MainActivity and binds its views. The manifest launches this
 * class, and MainActivity's start helpers open it.
 */
public final class MainActivity_ extends MainActivity implements HasViews, OnViewChangedListener {

    /**
     * Each instance keeps its own notifier, so only this activity's listener is called when its
     * content changes.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener adds to whichever notifier is current. This one is swapped
        // in before init_, and the previous one is put back after super.onCreate, so an outer
        // notifier is left as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // A duplicate launch has already finished in super.onCreate and gets no layout.
        if (!isFinishing()) {
            // Setting the layout here, after super.onCreate, fires onViewChanged and fills the
            // view fields.
            setContentView(R.layout.activity_main);
        }
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked: asking for the wrong view type fails with a ClassCastException
        // where the result is assigned, not here.
        return (T) findViewById(id);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies only after the content is in place, so the lookups in
        // onViewChanged find the new views. A second setContentView rebinds the fields to the new
        // layout.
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

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup gives null when the layout has no view with that id. A cast fails when the id
        // belongs to a view of another type.
        this.toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        this.tabLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.tab_layout));
        this.splashContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.splash_container));
        this.splashImage = ((ImageView) hasViews.internalFindViewById(R.id.splash_image));
        this.tabGuideView = hasViews.internalFindViewById(R.id.tab_guide);
    }

    /**
     * Builds an intent for MainActivity_. The fragment constructors keep the fragment so that a
     * result is delivered to it rather than to its activity.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MainActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The context comes from fragment.getActivity(), so the fragment should be attached
            // when the builder is created.
            super(fragment.getActivity(), MainActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), MainActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The support fragment is tried first, then the framework fragment, then an Activity
            // context. The support-fragment call passes no options. A plain context cannot receive
            // a result, so that branch only starts the screen and requestCode is not used.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else if (fragment_ != null) {
                fragment_.startActivityForResult(intent, requestCode, lastOptions);
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }
    }
}
