// Stand-in for the maker's UI library (com.iflytek.lab.widget): written from the app's calls.
package com.iflytek.lab.widget;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/** Spins a view around its centre until stopped. */
public class RotateAnimationTools {

    private final View view;
    private RotateAnimation animation;

    public RotateAnimationTools(View view) {
        this.view = view;
    }

    public void startRotate() {
        if (view == null) {
            return;
        }
        if (animation == null) {
            animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(3000);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setInterpolator(new LinearInterpolator());
        }
        view.startAnimation(animation);
    }

    public void stopRotate() {
        if (view != null) {
            view.clearAnimation();
        }
    }
}
