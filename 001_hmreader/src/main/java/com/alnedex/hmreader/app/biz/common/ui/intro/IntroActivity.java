/*
 * Reuses the reading-preference screen unchanged and differs only in how it is opened. It is
 * started for a result under MainActivity.GO_TO_INTRO, so it must be started from an Activity,
 * whose onActivityResult tells the return from the introduction apart.
 */
package com.alnedex.hmreader.app.biz.common.ui.intro;

import android.app.Activity;
import android.content.Intent;

import com.alnedex.hmreader.app.biz.common.ui.MainActivity;
import com.alnedex.hmreader.app.biz.user.readpreferences.ui.ReadPreferencesActivity;

/**
 * The introduction on the first start: asks for the reading preference as the mine tab's 阅读偏好
 * does; once it is saved the home screen refreshes its pages (request GO_TO_INTRO).
 */
public class IntroActivity extends ReadPreferencesActivity {

    public static void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, IntroActivity.class), MainActivity.GO_TO_INTRO);
    }
}
