/*
 * Merges two signals into one paired resume/pause stream: the fragment lifecycle
 * (onResume/onPause) and the host activity showing or hiding the page. The fragmentResumed flag
 * makes each resume and each pause dispatch only once, even when both signals fire. firstResume is
 * true only on the page's first dispatched resume, and every pause is followed by onPageLeave.
 */
package com.alnedex.hmreader.app.biz.book.reading.ui;

import com.alnedex.hmreader.app.base.BackEventHandler;
import com.alnedex.hmreader.app.base.PageHost;
import com.alnedex.hmreader.app.biz.book.bean.BookInfo;

/**
 * 看书/听书/网页阅读三个页面的基类：它们在同一个 Activity 里切换显示，
 * 显示和隐藏时分别回调 onFragmentResume / onFragmentPause。
 */
public class BaseReadingFragment extends BackEventHandler implements PageHost {
    private boolean firstResume = true;
    private boolean fragmentResumed;

    /** The activity shows this page. */
    public void onFragmentShow() {
        // A page shown while not resumed waits; its onResume dispatches later.
        if (isResumed()) {
            dispatchResume(true);
        }
    }

    /** The activity hides this page. */
    public void onFragmentHide() {
        dispatchPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden page stays paused through lifecycle resumes and resumes only when shown, with
        // userVisible true.
        if (!isHidden()) {
            dispatchResume(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatchPause();
    }

    /** The page became visible: firstResume on its first showing, userVisible when the user switched to it. */
    protected void onFragmentResume(boolean firstResume, boolean userVisible) {
    }

    protected void onFragmentPause() {
    }

    /** The user left the page (hidden or paused). */
    public void onPageLeave() {
    }

    /** The book and position the page shows. */
    public BookInfo getBookInfo() {
        return null;
    }

    /** The page became current again and may sync with the player. */
    public void onPlayerReady() {
    }

    public boolean isFragmentVisible(boolean checkResumed) {
        return isAdded() && !isHidden() && (!checkResumed || isResumed());
    }

    private void dispatchResume(boolean userVisible) {
        if (!fragmentResumed) {
            fragmentResumed = true;
            onFragmentResume(firstResume, userVisible);
            // Cleared after the hook, so subclasses see firstResume true exactly once.
            firstResume = false;
        }
    }

    private void dispatchPause() {
        if (fragmentResumed) {
            fragmentResumed = false;
            onFragmentPause();
            // onPageLeave always follows onFragmentPause, in that order.
            onPageLeave();
        }
    }
}
