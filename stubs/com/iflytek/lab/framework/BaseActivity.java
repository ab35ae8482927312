// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.framework;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.iflytek.lab.skin.SkinManager;

/** Base of the app's activities: the skin reads the skin attributes of the views they inflate. */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SkinManager.getInstance().installFactory(this);
        super.onCreate(savedInstanceState);
    }
}
