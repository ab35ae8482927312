/*
 * Gives every screen a night-mode treatment once its layout is built, a statistics page path that
 * grows from screen to screen, and soft-keyboard helpers. Subclasses pick the skin mode by
 * overriding the two isSupport methods, and name themselves by overriding getStatisticsPageName. A
 * path only passes forward when the opening page puts getLogBundle's extras into the next intent,
 * which getPagePath then reads back.
 */
package com.alnedex.hmreader.app.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.alnedex.hmreader.R;
import com.iflytek.lab.framework.BaseActivity;
import com.iflytek.lab.skin.SkinManager;

/**
 * Base of the app's screens: night skin, statistics page names and path, soft keyboard.
 * The page path is the path of the page that opened this one (extra {@link #KEY_PAGE_PATH}, put
 * there by {@link #getLogBundle()}) followed by this page's name.
 */
public class HMThemeBaseActivity extends BaseActivity {

    public static final String KEY_PAGE_PATH = "log.page.path";

    /**
     * The activity itself, assigned in onCreate after the superclass call, so it is still null
     * while super.onCreate runs.
     */
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This runs in onPostCreate, so the subclass's setContentView has already filled the
        // content frame; the cover added below becomes its last child and draws over the layout.
        View content = findViewById(android.R.id.content);
        // A full skin wins over the cover, and with both turned off the page gets no night
        // treatment. The cover also needs the content view to be a FrameLayout.
        if (isSupportFullSkin()) {
            SkinManager.getInstance().applySkin(content, true);
        } else if (isSupportCoverSkin() && content instanceof FrameLayout) {
            // Without a full skin: a layer over the page, which lets touches through, in the skin's
            // cover colour by night (clear by day); the skin manager recolours it when the mode changes.
            View cover = new View(this);
            ((FrameLayout) content).addView(cover, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            SkinManager.with(cover).addViewAttrs("background", R.color.fragment_night_mode_cover).applySkin(false);
        }
    }

    /**
     * Whether every view of the page takes the night resources of the skin.
     */
    public boolean isSupportFullSkin() {
        return false;
    }

    /**
     * Whether the page is dimmed by a cover in night mode (when it has no full skin).
     */
    public boolean isSupportCoverSkin() {
        return true;
    }

    /**
     * The page's statistics id, such as "PAGE_VIP".
     */
    protected String getStatisticsPageName() {
        // The default id is the bare class name, such as "BookDetailActivity".
        return getClass().getSimpleName();
    }

    /**
     * The page's display name for statistics.
     */
    public String getStatisticsPageName2() {
        return getStatisticsPageName();
    }

    public String getPagePath() {
        String from = getIntent() == null ? null : getIntent().getStringExtra(KEY_PAGE_PATH);
        String name = getStatisticsPageName();
        // Example: an extra of "Home/Shelf" and the name "PAGE_VIP" give "Home/Shelf/PAGE_VIP"; a
        // missing or empty extra gives just "PAGE_VIP".
        return from == null || from.length() == 0 ? name : from + "/" + name;
    }

    /**
     * The log values handed to the pages this one opens.
     */
    public Bundle getLogBundle() {
        // A new bundle on every call; once it is added to the next page's intent, that page's
        // getPagePath extends this one's.
        Bundle bundle = new Bundle();
        bundle.putString(KEY_PAGE_PATH, getPagePath());
        return bundle;
    }

    public void hideSoftKeyboard() {
        View focus = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // With nothing focused, the decor view's token is used, so this window's keyboard is
            // still hidden.
            imm.hideSoftInputFromWindow(focus != null ? focus.getWindowToken() : getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    public void showSoftKeyboard(EditText editText) {
        if (editText == null) {
            return;
        }
        // Focus is requested first, since the input method shows for the focused editor.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
