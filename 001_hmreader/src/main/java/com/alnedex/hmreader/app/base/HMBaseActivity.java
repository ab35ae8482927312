/*
 * Base of the app's activities. Each activity registers a local receiver in onCreate and removes
 * it in onDestroy. Player state broadcasts update a static last state that every activity and
 * fragment reads, then refresh the play buttons of this page and of its added BackEventHandler
 * fragments; book purchase broadcasts go to onBuyBookFromReceiver. jumpForTask keeps a callback
 * per request code until onActivityResult delivers the result once. The loading dialog and the
 * PageStateView layer are each made once per activity and reused.
 */
package com.alnedex.hmreader.app.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.bean.Book;

/**
 * Base of the app's activities: toasts, loading dialog and loading/failed layer, starting pages
 * for a result with a callback, the status bar, and the player's state.
 * The player service broadcasts its state (LocalBroadcast {@link #ACTION_PLAYER_STATE}) and
 * bought books ({@link #ACTION_BUY_BOOK}); {@link #quickPlay()} asks it to resume listening
 * ({@link #ACTION_QUICK_PLAY}).
 */
public class HMBaseActivity extends HMThemeBaseActivity implements ActivityJumper {

    public static final String ACTION_PLAYER_STATE = "action.player.state";
    public static final String EXTRA_PLAYER_STATE = "player.state";
    public static final String ACTION_BUY_BOOK = "action.buy.book";
    public static final String EXTRA_BOOK = "book";
    public static final String ACTION_QUICK_PLAY = "action.quick.play";
    /** Player states: 0 idle, 1 stopped, 2 error, 3 preparing, 4 playing, 5 paused. */
    public static final int PLAYER_STATE_PLAYING = 4;

    /**
     * Static, so every activity shares it. It is 0 (idle) until the first state broadcast arrives.
     */
    private static int lastPlayerState;

    /**
     * One callback per request code; a second jump with the same code replaces the first callback.
     */
    private final SparseArray<JumpCallback> jumpCallbacks = new SparseArray<>();
    private Toast toast;
    private ProgressDialog loadingDialog;
    private PageStateView pageStateView;

    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_PLAYER_STATE.equals(intent.getAction())) {
                // A broadcast without the extra counts as state 0, so nothing shows as playing.
                lastPlayerState = intent.getIntExtra(EXTRA_PLAYER_STATE, 0);
                onPlayStateChanged(lastPlayerState);
            } else if (ACTION_BUY_BOOK.equals(intent.getAction())) {
                Object book = intent.getSerializableExtra(EXTRA_BOOK);
                // A missing extra, or one that is not a Book, is ignored.
                if (book instanceof Book) {
                    onBuyBookFromReceiver(intent, (Book) book);
                }
            }
        }
    };

    /**
     * isDestroyed exists only from API 17, so on older versions only isFinishing is checked.
     */
    public static boolean checkActivity(Activity activity) {
        return activity != null && !activity.isFinishing()
                && (Build.VERSION.SDK_INT < 17 || !activity.isDestroyed());
    }

    /**
     * Package-private, because BackEventHandler.startPlay reads it too.
     */
    static boolean isPlayerPlaying() {
        return lastPlayerState == PLAYER_STATE_PLAYING;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(ACTION_PLAYER_STATE);
        filter.addAction(ACTION_BUY_BOOK);
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, filter);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate and onStart, so the subclass's onCreate has finished
        // before this runs.
        setImmersiveStatusBar();
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed before super, and a dialog still showing is closed so its window
        // does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        hideLoadingDialog();
        super.onDestroy();
    }

    @Override
    public void jumpForTask(int requestCode, Intent intent, JumpCallback callback) {
        // With a null callback the request still starts, but the result reaches only
        // onActivityResult overrides.
        if (callback != null) {
            jumpCallbacks.put(requestCode, callback);
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Removed before it is called, so each callback runs at most once. Subclasses that
        // override onActivityResult must call super, or callbacks are never reached.
        JumpCallback callback = jumpCallbacks.get(requestCode);
        if (callback != null) {
            jumpCallbacks.remove(requestCode);
            callback.onActivityResult(resultCode, data);
        }
    }

    public void showToast(String text) {
        // Cancelling the previous toast first makes a quick series of messages replace one another
        // instead of queuing.
        hideToast();
        toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    public void hideToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    public void showLoadingDialog(boolean cancelable) {
        showLoadingDialog(getString(R.string.base_loading), cancelable);
    }

    public void showLoadingDialog(String message, boolean cancelable) {
        // Showing a dialog on a finishing or destroyed activity would fail, so the request is
        // dropped instead.
        if (!checkActivity(this)) {
            return;
        }
        // One dialog is reused, and its message and cancelable flag are set again on every call.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
        }
        loadingDialog.setMessage(message);
        loadingDialog.setCancelable(cancelable);
        loadingDialog.show();
    }

    public void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private PageStateView getPageStateView() {
        if (pageStateView == null) {
            // Attached over the content view on first use; any of the error setters creates it
            // too, while hideLoadingView does not.
            pageStateView = PageStateView.attach((ViewGroup) findViewById(android.R.id.content));
        }
        return pageStateView;
    }

    public void showLoadingView() {
        getPageStateView().showLoading();
    }

    public void hideLoadingView() {
        if (pageStateView != null) {
            pageStateView.hide();
        }
    }

    public void showLoadingErrorView() {
        getPageStateView().showError();
    }

    public void setLoadErrorImage(int resId) {
        getPageStateView().setErrorImage(resId);
    }

    public void setLoadErrorTxt(String text) {
        getPageStateView().setErrorText(text);
    }

    public void setOnClickReloadListener(OnReloadListener listener) {
        getPageStateView().setReloadListener(listener);
    }

    public void hideToolBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public void showToolBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    /**
     * Pages with a bottom tab bar (the main screen) hide it here.
     */
    public void hideTabLayout() {
    }

    public void showTabLayout() {
    }

    public void setDrawableRight(TextView view, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(this, drawableRes);
        if (drawable != null) {
            // setCompoundDrawables draws nothing without bounds, so the intrinsic size is used. A
            // resource that gives null clears the right-hand drawable.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        view.setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * A white status bar with dark icons; pages drawing under the status bar override this.
     */
    protected void setImmersiveStatusBar() {
        // The status bar color needs API 21 and dark icons need API 23; below 21 nothing changes.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.WHITE);
        }
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = getWindow().getDecorView();
            // OR-ing keeps the system UI flags that are already set.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Called on each change of the player's state; updates the quick-play button of the page and
     * of its fragments.
     */
    protected void onPlayStateChanged(int playerState) {
        btnPlay();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // getFragments lists only fragments added to this manager directly, so a nested
            // fragment's button is not refreshed here.
            if (fragment instanceof BackEventHandler && fragment.isAdded()) {
                ((BackEventHandler) fragment).btnPlayFragment();
            }
        }
    }

    /**
     * A book was bought (from the purchase flow's broadcast).
     */
    protected void onBuyBookFromReceiver(Intent intent, Book book) {
    }

    /**
     * Shows on the title's quick-play button (R.id.btn_quick) whether the player is playing.
     */
    public void btnPlay() {
        View view = findViewById(R.id.btn_quick);
        if (!(view instanceof ImageView)) {
            return;
        }
        boolean playing = isPlayerPlaying();
        // The selected state is set whatever the drawable, so a selector image can switch by
        // itself; only an AnimationDrawable is started or stopped.
        view.setSelected(playing);
        Drawable drawable = ((ImageView) view).getDrawable();
        if (drawable instanceof AnimationDrawable) {
            if (playing) {
                ((AnimationDrawable) drawable).start();
            } else {
                ((AnimationDrawable) drawable).stop();
            }
        }
    }

    /**
     * Opens listening of the book in the player, or of the last one listened to.
     */
    public void quickPlay() {
        Intent intent = new Intent(ACTION_QUICK_PLAY);
        // The broadcast carries this page's log bundle. It is sent even when no receiver is
        // registered, and then nothing happens.
        intent.putExtras(getLogBundle());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
