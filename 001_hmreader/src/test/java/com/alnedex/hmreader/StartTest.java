/*
 * Covers the app's start and home screen under Robolectric: the tabs and the page each shows, the
 * server's config and the defaults when the server is down, the update dialog and its download, a
 * promoted app, the quick read entry, exit on a double back press and the server address setting.
 * Helpers read the screen as text, find the one visible page, and poll the main looper with
 * waitFor, on which nextStarted builds to drain started intents until one matches. The dialog
 * helpers walk every dialog shown so far, keeping the last one that is not the store's popup.
 * Several tests call the application's onCreate again to stand for a new process.
 */
package com.alnedex.hmreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.biz.anchor.ui.AnchorFragment;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadListenActivity;
import com.alnedex.hmreader.app.biz.book.store.ui.StoreFragment;
import com.alnedex.hmreader.app.biz.common.ui.MainActivity_;
import com.alnedex.hmreader.app.biz.common.ui.intro.IntroActivity;
import com.alnedex.hmreader.app.biz.oppact.ui.OppPopupDialog;
import com.alnedex.hmreader.app.biz.common.ui.SettingActivity;
import com.alnedex.hmreader.app.biz.config.BookConfigStore;
import com.alnedex.hmreader.app.biz.config.ConfigManager;
import com.alnedex.hmreader.app.biz.config.domain.ConfigInfo;
import com.alnedex.hmreader.app.biz.shelf.ui.BookShelfFragment;
import com.alnedex.hmreader.app.biz.user.userinfo.ui.MineFragment;
import com.alnedex.hmreader.common.util.HashUtil;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app's start: home screen and tabs, the server's config, the update check, settings, back to exit. */
public class StartTest extends AppTestBase {

    /**
     * Depth-first walk collecting the text of visible TextViews in layout order; only each view's
     * own visibility is checked, and the walk still descends into hidden groups, so a visible
     * child of a gone parent is collected.
     */
    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    static View withText(View view, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the given string, ignoring case;
        // the first match is returned, or null when none.
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    private static Fragment shownPage(MainActivity_ main) {
        Fragment shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only fragments in the R.id.fragment container count; the assertNull fails the test
            // if two of them are visible at once.
            if (f.getId() == R.id.fragment && !f.isHidden()) {
                assertNull("one page at a time", shown);
                shown = f;
            }
        }
        return shown;
    }

    private static String shelfHint(MainActivity_ main) {
        // Showing the shelf tab is what puts btn_search on screen; its hint is the text the config
        // decides.
        tab(main, MainActivity_.HM_FRAG_SHELF).performClick();
        idle(500);
        return ((TextView) main.findViewById(R.id.btn_search)).getHint().toString();
    }

    /** Runs the main looper until the answer the condition waits for has come (30 s of app time at most). */
    static boolean waitFor(BooleanSupplier condition) {
        // 300 rounds of idle(100) make the 30 s limit; the final check is returned so a caller can
        // assert on it, false after a timeout.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle(100);
        }
        return condition.getAsBoolean();
    }

    /** The next start of an activity of the given class name or data type; other starts are passed over. */
    static Intent nextStarted(Activity from, String what) {
        // A one-element array lets the lambda store its result, since captured locals must be
        // effectively final.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each poll consumes started intents until one matches by MIME type or component class
            // name; the ones passed over are dropped for good, so a later call cannot find them.
            for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                boolean match = what.equals(next.getType()) || next.getComponent() != null && what.equals(next.getComponent().getClassName());
                found[0] = match ? next : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The dialog shown last, passing over the store's activity popup. */
    private static Dialog latestDialog() {
        Dialog latest = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs are walked in the order they were shown, so the last one that is not an
            // OppPopupDialog wins.
            latest = dialog instanceof OppPopupDialog ? latest : dialog;
        }
        return latest;
    }

    private static List<String> latestDialogTexts() {
        Dialog dialog = latestDialog();
        // Null means no dialog or a dismissed one, which the tests use as "no dialog on screen".
        return dialog == null || !dialog.isShowing() ? null : texts(dialog.getWindow().getDecorView(), new ArrayList<>());
    }

    @Test
    public void startShowsTheStoreWithTheServersChannels() {
        MainActivity_ main = startApp();
        // After start the splash is gone and the store tab is selected with its page shown.
        assertEquals(View.GONE, main.findViewById(R.id.splash_container).getVisibility());
        // shelf, store, quick read/listen, voices, mine
        assertEquals(5, ((ViewGroup) main.findViewById(R.id.tab_layout)).getChildCount());
        assertTrue(tab(main, MainActivity_.HM_FRAG_STORE).isSelected());
        assertTrue(shownPage(main) instanceof StoreFragment);
        ViewGroup channels = main.findViewById(R.id.channel_tabs);
        // The channel tabs come from the server, so they are awaited before being read.
        waitFor(() -> channels.getChildCount() > 0);
        assertEquals(Arrays.asList("精选", "男生", "女生", "出版"), texts(channels, new ArrayList<>()));
    }

    @Test
    public void tabTapsSwitchThePage() {
        MainActivity_ main = startApp();
        // on the first start a guide points at the voice tab and leads there
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_guide).getVisibility());
        // Tapping the guide shows the voice page and hides the guide, so it does not come back on
        // the same screen.
        main.findViewById(R.id.tab_guide).performClick();
        idle(500);
        assertTrue(shownPage(main) instanceof AnchorFragment);
        assertEquals(View.GONE, main.findViewById(R.id.tab_guide).getVisibility());

        int[] tabs = {MainActivity_.HM_FRAG_SHELF, MainActivity_.HM_FRAG_MY, MainActivity_.HM_FRAG_ANCHOR, MainActivity_.HM_FRAG_STORE};
        Class<?>[] pages = {BookShelfFragment.class, MineFragment.class, AnchorFragment.class, StoreFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            tab(main, tabs[i]).performClick();
            idle(500);
            // After each tap exactly one tab is selected, the tapped one, and its page is the
            // visible fragment.
            for (int t : tabs) {
                assertEquals(t == tabs[i], tab(main, t).isSelected());
            }
            assertTrue(pages[i].isInstance(shownPage(main)));
        }
    }

    @Test
    public void theFirstStartsIntroAsksTheReadingPreferenceAndTheStoreRefreshesWithIt() throws Exception {
        MainActivity_ main = startApp();
        ShadowActivity.IntentForResult intro;
        // Starts for result are drained until the one for IntroActivity; the others are passed
        // over.
        do {
            intro = shadowOf(main).getNextStartedActivityForResult();
        } while (!new ComponentName(main, IntroActivity.class).equals(intro.intent.getComponent()));
        assertEquals(MainActivity_.GO_TO_INTRO, intro.requestCode);
        // The intro screen is built from the captured intent, since Robolectric records the start
        // without running it.
        IntroActivity page = Robolectric.buildActivity(IntroActivity.class, intro.intent).setup().get();
        idle(2000);
        page.findViewById(R.id.pref_female).performClick();
        page.findViewById(R.id.pref_save).performClick();
        assertTrue(waitFor(page::isFinishing));
        // MineTest.api reads back what the intro sent to the server's preferences endpoint.
        assertEquals("[20]", MineTest.api("api/user/preferences").toString());

        WebView store = main.findViewById(R.id.store_web);
        int reloads = shadowOf(store).getReloadInvocations();
        // Delivering the intro's result to main by hand makes the store web view reload exactly
        // once.
        shadowOf(main).receiveResult(intro.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertEquals(reloads + 1, shadowOf(store).getReloadInvocations());
    }

    @Test
    public void theServersConfigIsApplied() {
        MainActivity_ main = startApp();
        // A nonzero time marks a config that has arrived, so the fields below are the server's.
        waitFor(() -> ConfigManager.getConfigInfo().time > 0);
        ConfigInfo config = ConfigManager.getConfigInfo();
        assertEquals("123456789", config.qqGroup);
        assertTrue(config.isSupportCharge());
        assertEquals(2, config.batchOrderChapterScope.size());
        assertEquals("搜索书名、作者", shelfHint(main));
    }

    @Test
    public void withoutTheServerTheAppStartsOnItsDefaults() {
        // With the server stopped before the start, the store page shows only its retry text and
        // the config falls back: charging off, three batch scopes instead of two, another shelf
        // hint and no update dialog.
        HMTestApp.server.stop();

        MainActivity_ main = startApp();
        assertEquals(View.GONE, main.findViewById(R.id.splash_container).getVisibility());
        assertEquals(Arrays.asList("网络不给力，点击重试"), texts(main.findViewById(R.id.fragment), new ArrayList<>()));
        assertFalse(ConfigManager.getConfigInfo().isSupportCharge());
        assertEquals(3, ConfigManager.getConfigInfo().batchOrderChapterScope.size());
        assertEquals("搜索书名或作者", shelfHint(main));
        assertNull(latestDialogTexts());
    }

    @Test
    public void aNewerVersionIsOfferedAndDownloaded() {
        MainActivity_ main = startApp();
        waitFor(() -> latestDialogTexts() != null);
        // The dialog's visible texts in order: title with the version, the notes, then the two
        // buttons.
        assertEquals(Arrays.asList("发现新版本 1.1.0", "1. 新增书城频道\n2. 修复已知问题", "以后再说", "立即更新"), latestDialogTexts());

        withText(latestDialog().getWindow().getDecorView(), "立即更新").performClick();
        // the APK from the server, handed to the installer
        assertNotNull(nextStarted(main, "application/vnd.android.package-archive"));
        // The downloaded file is named by hashing the package name with "_2"; a nonempty file
        // shows the download finished.
        String name = HashUtil.hash(main.getPackageName() + "_2");
        assertTrue(HashUtil.getUpgradeFile(main, name).length() > 0);
    }

    @Test
    public void aFailedCheckOffersTheUpdateFoundBefore() {
        // The first start is kept as a controller so it can be taken through pause, stop and
        // destroy before the second start.
        ActivityController<MainActivity_> first = Robolectric.buildActivity(MainActivity_.class).setup();
        assertTrue(waitFor(() -> latestDialogTexts() != null));
        Dialog offered = latestDialog();
        offered.dismiss();
        first.pause().stop().destroy();

        HMTestApp.server.stop();
        startApp();
        // Waiting for a dialog other than the dismissed one proves the second start, with the
        // server stopped, offered the update found by the first.
        assertTrue(waitFor(() -> latestDialog() != offered && latestDialogTexts() != null));
        assertEquals("发现新版本 1.1.0", latestDialogTexts().get(0));
    }

    /** The shown dialog offering the promoted app. */
    private static Dialog flowDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && withText(dialog.getWindow().getDecorView(), "试试听书助手") != null) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void thePromotedAppDownloadedOnWifiIsOfferedAtTheNextStart() {
        // An active, connected wifi network is set before the start, so the promoted app downloads
        // during this run.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainActivity_ main = startApp();
        // The download is named by hashing the promoted package with "_3".
        File apk = HashUtil.getUpgradeFile(main, HashUtil.hash("com.alnedex.listenhelper_3"));
        assertTrue(waitFor(apk::exists));
        // The promoted app is not offered in the run that downloaded it.
        assertNull(flowDialog());

        // the process dies and starts again
        RuntimeEnvironment.getApplication().onCreate();
        // The next start offers the file already on disk; "以后再说" then dismisses the dialog.
        startApp();
        assertTrue(waitFor(() -> flowDialog() != null));
        withText(flowDialog().getWindow().getDecorView(), "以后再说").performClick();
        assertNull(flowDialog());
    }

    @Test
    public void theSameVersionIsNotOffered() {
        // Setting the installed versionCode to 2 makes the app match the version the server
        // offers, so no dialog appears.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).versionCode = 2;
        startApp();
        assertNull(latestDialogTexts());
    }

    @Test
    public void quickEntryOpensTheLastBook() {
        MainActivity_ main = startApp();
        // Child 2 of the tab bar is the quick read/listen entry.
        View quick = ((ViewGroup) main.findViewById(R.id.tab_layout)).getChildAt(2);
        assertEquals(View.VISIBLE, quick.findViewById(R.id.empty_record).getVisibility());
        quick.performClick();
        // With nothing read yet the entry shows its empty mark and a tap only toasts.
        assertTrue(waitFor(() -> "暂无收听记录".equals(ShadowToast.getTextOfLatestToast())));

        Book book = new Book();
        book.bookId = "1001";
        book.name = "test";
        // Saving a book makes it the last record; the pause and resume below stand for returning
        // to the home screen, which refreshes the entry.
        BookConfigStore.getInstance().saveBook(book);
        // back on the home screen, the entry shows the book
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        idle(500);
        assertEquals(View.GONE, quick.findViewById(R.id.empty_record).getVisibility());
        quick.performClick();
        assertNotNull(nextStarted(main, BookReadListenActivity.class.getName()));
    }

    @Test
    public void aBookOpenWhenTheAppDiedIsOpenedAgain() {
        Book book = new Book();
        book.bookId = "1001";
        book.name = "test";
        BookConfigStore.getInstance().saveBook(book);
        MainActivity_ main = startApp();
        ((ViewGroup) main.findViewById(R.id.tab_layout)).getChildAt(2).performClick();
        // The read screen is built from the captured intent; the test then polls the static flag
        // until it is true before the restart.
        Robolectric.buildActivity(BookReadListenActivity.class, nextStarted(main, BookReadListenActivity.class.getName())).setup();
        assertTrue(waitFor(BookReadListenActivity::isCrashedWhenReadOrListen));

        // the process dies while reading and starts again
        RuntimeEnvironment.getApplication().onCreate();
        // The new start reopens the book that was open when the app died.
        MainActivity_ again = startApp();
        assertNotNull(nextStarted(again, BookReadListenActivity.class.getName()));
    }

    @Test
    public void backTwiceExits() throws Exception {
        MainActivity_ main = startApp();
        // The first press only toasts, and main keeps running.
        main.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // After 1600 ms the first press has expired, so the next press again only toasts; the
        // third, right after it, finishes main. The window is thus under 1600 ms.
        Thread.sleep(1600);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theServerSettingIsUsed() {
        MainActivity_ main = startApp();
        tab(main, MainActivity_.HM_FRAG_MY).performClick();
        idle(500);
        main.findViewById(R.id.layout_settings).performClick();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, nextStarted(main, SettingActivity.class.getName())).setup().get();
        // The hmreader.server property is cleared before saving, so the checks below depend on the
        // address saved in settings.
        System.clearProperty("hmreader.server");
        EditText server = settings.findViewById(R.id.setting_server);

        server.setText("not a server");
        settings.findViewById(R.id.setting_server_save).performClick();
        assertEquals("地址格式不正确", ShadowToast.getTextOfLatestToast());

        // A valid address where nothing listens, port 1, saves but makes the update check fail.
        server.setText("http://127.0.0.1:1/");
        settings.findViewById(R.id.setting_server_save).performClick();
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.setting_check_update).performClick();
        assertTrue(waitFor(() -> "检查更新失败".equals(ShadowToast.getTextOfLatestToast())));

        // Saving the test server's address again makes the same check find the newer version.
        server.setText(HMTestApp.server.url());
        settings.findViewById(R.id.setting_server_save).performClick();
        settings.findViewById(R.id.setting_check_update).performClick();
        assertTrue(waitFor(() -> latestDialogTexts() != null && latestDialogTexts().contains("发现新版本 1.1.0")));
    }
}
