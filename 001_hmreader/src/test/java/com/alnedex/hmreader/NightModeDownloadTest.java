/*
 * Drives the app under Robolectric from its main screen and checks several things. The mine tab's
 * night switch must put the skin's cover over the open tab and over screens opened later, and must
 * be read back after a simulated restart. The VIP web page must carry the JavaScript bridge. An
 * EPUB must be downloaded in part without a purchase and whole after one. The download list must
 * drop a record and its file on a long press. Theme, night mode and test account live outside any
 * activity, so the @After method resets all three after every test. dimmed decides whether the
 * cover is on by looking at the topmost child of the content view.
 */
package com.alnedex.hmreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnedex.hmreader.app.bean.AudioDownloadRecord;
import com.alnedex.hmreader.app.biz.common.ui.BrowserFragment;
import com.alnedex.hmreader.app.biz.common.ui.MainActivity;
import com.alnedex.hmreader.app.biz.common.ui.MainActivity_;
import com.alnedex.hmreader.app.biz.config.ReadConfig;
import com.alnedex.hmreader.app.biz.nightmode.NightModeManager;
import com.alnedex.hmreader.app.biz.user.UserManager;
import com.alnedex.hmreader.app.biz.user.download.db.DownloadRecordStore;
import com.alnedex.hmreader.app.biz.user.pay.ui.dialog.PurchaseDialog;
import com.alnedex.hmreader.common.storage.AudioStorage;
import com.iflytek.lab.skin.SkinManager;
import com.mob.MobSDK;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The night mode switch of the mine tab, the VIP page's bridge, book downloads and the download list. */
public class NightModeDownloadTest extends AppTestBase {

    /** Whether the screen lies under the skin's night cover. */
    static boolean dimmed(Activity activity) {
        // Looks at the last child of the content view, the one drawn over all the others, so a
        // cover laid on top is found whatever layout the screen itself uses.
        ViewGroup content = activity.findViewById(android.R.id.content);
        View top = content.getChildAt(content.getChildCount() - 1);
        // Both the drawable type and this exact colour value must match; a plain background of any
        // other colour counts as not dimmed.
        return top.getBackground() instanceof ColorDrawable && ((ColorDrawable) top.getBackground()).getColor() == 0x66000000;
    }

    /**
     * Runs after every test, pass or fail, because theme, night mode and account would otherwise
     * carry into the next test and change its starting state.
     */
    @After
    public void dayAgain() {
        MobSDK.setAccountForTest(null, null);
        // The stored theme and the manager's mode are reset separately, since the first test
        // checks ReadConfig and SkinManager as two different things.
        ReadConfig.setTheme(ReadConfig.getDefaultTheme());
        NightModeManager.getInstance().enableDayMode();
    }

    @Test
    public void theNightSwitchOfTheMineTabDarkensTheAppAndSurvivesARestart() throws Exception {
        MainActivity_ main = startApp();
        tab(main, MainActivity.HM_FRAG_MY).performClick();
        idle(1000);
        View nightSwitch = main.findViewById(R.id.night_mode_switch);
        assertFalse(nightSwitch.isSelected());
        // Opening the download screen before switching gives the day baseline: that screen must
        // not be covered, while the one opened after the click must be.
        main.findViewById(R.id.layout_download).performClick();
        assertFalse(dimmed(BookStoreTest.openNext()));

        nightSwitch.performClick();
        idle(500);
        // One click must change three things together: the switch's selected state, the stored
        // theme name and the SkinManager flag.
        assertTrue(nightSwitch.isSelected());
        assertEquals("night", ReadConfig.getTheme());
        assertTrue(SkinManager.getInstance().isNightMode());
        main.findViewById(R.id.layout_download).performClick();
        assertTrue(dimmed(BookStoreTest.openNext()));

        // a new process reads the saved setting afresh
        SkinManager.getInstance().setNightMode(false);
        // Clearing the in-memory flag first means the assertion below can only pass if
        // re-initialising ReadConfig and rerunning the application's onCreate restore night mode
        // from what was saved.
        ReadConfig.init(RuntimeEnvironment.getApplication());
        RuntimeEnvironment.getApplication().onCreate();
        main = startApp();
        assertTrue(SkinManager.getInstance().isNightMode());
        tab(main, MainActivity.HM_FRAG_MY).performClick();
        idle(1000);
        assertTrue(main.findViewById(R.id.night_mode_switch).isSelected());
    }

    @Test
    public void theNightSwitchGivesTheOpenMineTabAndALaterReaderTheSkinsColoursAndSwitchingBackTheDayOnes() throws Exception {
        MainActivity_ main = startApp();
        tab(main, MainActivity.HM_FRAG_MY).performClick();
        idle(1000);
        View nightSwitch = main.findViewById(R.id.night_mode_switch);
        // The cover must also appear over the tab that is already open, not only on screens
        // started after the switch.
        assertFalse(dimmed(main));
        nightSwitch.performClick();
        idle(500);
        assertTrue(dimmed(main)); // the skin's fragment_night_mode_cover over the open tab

        // The reader for book 1001 is started while night mode is on, so its catalogue must carry
        // the skin's colour from the start.
        BookStoreTest.openDetail(main, "1001").findViewById(R.id.read_book_layout).performClick();
        idle(2000);
        Activity reader = BookStoreTest.openNext();
        BookStoreTest.showReader(reader);
        View catalog = reader.findViewById(R.id.fragment_catalog);
        assertEquals(0xFF1E1E1E, ((ColorDrawable) catalog.getBackground()).getColor()); // the skin's white

        // Switching back must repaint the catalogue already on screen, through the same view
        // reference, to the day colour as well as remove the main screen's cover.
        nightSwitch.performClick();
        idle(500);
        assertFalse(dimmed(main));
        assertEquals(0xFFFFFFFF, ((ColorDrawable) catalog.getBackground()).getColor());
    }

    @Test
    public void theVipPageReachesTheAppThroughItsBridge() throws Exception {
        MainActivity_ main = startApp();
        tab(main, MainActivity.HM_FRAG_MY).performClick();
        idle(1000);
        main.findViewById(R.id.layout_vip).performClick();
        idle(1000);
        Activity vip = BookStoreTest.openNext();
        WebView web = vip.findViewById(R.id.web_view);
        String page = BookStoreTest.pageOf(web);
        // The loaded page must call openVip on the bridge's name, and the object registered under
        // that name must have openVip(String, String) annotated with @JavascriptInterface. WebView
        // exposes only annotated methods to page scripts from API 17 on. A missing method makes
        // getMethod throw, which fails the test.
        assertTrue(page, page.contains(BrowserFragment.JS_BRIDGE_NAME + ".openVip("));
        Object bridge = shadowOf(web).getJavascriptInterface(BrowserFragment.JS_BRIDGE_NAME);
        assertTrue(String.valueOf(bridge), bridge != null && bridge.getClass().getMethod("openVip", String.class, String.class)
                .isAnnotationPresent(JavascriptInterface.class));
    }

    @Test
    public void withoutAPurchaseTheReaderDownloadsOnlyTheFreePartOfAnEpub() throws Exception {
        // No account is set in this test, so opening book 1003 in the reader may fetch only the
        // free chapters.
        BookStoreTest.openDetail("1003").findViewById(R.id.read_book_layout).performClick();
        idle(2000);
        BookStoreTest.showReader(BookStoreTest.openNext());
        // The true variant is the whole-book file that the purchase test expects; it must not
        // exist here, while the false variant holds the partial copy read below.
        assertFalse(AudioStorage.getBookFile(true, "1003").exists());
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(AudioStorage.getBookFile(false, "1003"))) {
            // Entry names are collected first so that a failing assertion prints the whole list;
            // chapters 1 and 2 must be in it and chapter 3 must not.
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                entries.add(e.nextElement().getName());
            }
        }
        assertTrue(entries.toString(), entries.contains("OEBPS/ch1.xhtml") && entries.contains("OEBPS/ch2.xhtml"));
        assertFalse(entries.toString(), entries.contains("OEBPS/ch3.xhtml"));
    }

    @Test
    public void aBoughtEpubIsDownloadedWhole() throws Exception {
        MainActivity_ main = startApp();
        // Logging in with the test account before opening the detail screen sends the download
        // button through the purchase path; the dialog's balance line must then read 300.
        MobSDK.setAccountForTest("qq-openid-10001", "书友");
        UserManager.getInstance().login(main, "QQ", false, null);
        idle(2000);
        Activity detail = BookStoreTest.openDetail(main, "1003");
        TextView state = detail.findViewById(R.id.textview_download_chapters);
        assertEquals("下载", state.getText().toString());
        detail.findViewById(R.id.btn_download).performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof PurchaseDialog); // shown once the price is known
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The price covers a single chapter, matching the one chapter, ch3, that the free download
        // in the test above leaves out.
        assertEquals("价格：100阅点（共1章）", ((TextView) dialog.findViewById(R.id.purchase_price)).getText().toString());
        assertEquals("余额：300阅点", ((TextView) dialog.findViewById(R.id.purchase_balance)).getText().toString());

        // After buying, the dialog must close, the label must change to the downloaded text, and
        // the whole-book file must now contain ch3.
        dialog.findViewById(R.id.purchase_buy).performClick();
        idle(3000);
        assertFalse(dialog.isShowing());
        assertEquals("已下载", state.getText().toString());
        try (ZipFile zip = new ZipFile(AudioStorage.getBookFile(true, "1003"))) {
            assertTrue(zip.getEntry("OEBPS/ch3.xhtml") != null);
        }
    }

    @Test
    public void theDownloadListShowsTheDownloadsAndDeletesOneOnALongPress() throws Exception {
        MainActivity_ main = startApp();
        // Two empty MP3 files are made under two books' directories. Each gets a record whose
        // outerId is taken from its parent directory's name, the book id, so the list is filled
        // without any real download.
        File[] files = {new File(AudioStorage.getBookDir("1002"), "201.mp3"), new File(AudioStorage.getBookDir("1004"), "401.mp3")};
        for (File file : files) {
            file.getParentFile().mkdirs();
            new FileOutputStream(file).close();
            AudioDownloadRecord record = new AudioDownloadRecord();
            record.outerType = "book";
            record.outerId = file.getParentFile().getName();
            record.path = file.getPath();
            DownloadRecordStore.getInstance().add(record);
        }
        tab(main, MainActivity.HM_FRAG_MY).performClick();
        idle(1000);
        main.findViewById(R.id.layout_download).performClick();
        Activity list = BookStoreTest.openNext();
        ListView view = list.findViewById(R.id.record_list);
        assertEquals(2, view.getAdapter().getCount());
        // Each row is the book id, two spaces and the file name; 1002's row comes first.
        assertEquals("1002  201.mp3", view.getAdapter().getItem(0));

        // The listener is called directly with a null view, so the handler must work from position
        // 0 alone. It must delete that record's file and keep the other one.
        view.getOnItemLongClickListener().onItemLongClick(view, null, 0, 0);
        assertFalse(files[0].exists());
        assertTrue(files[1].exists());
        assertEquals(1, view.getAdapter().getCount());
        assertEquals("1004  401.mp3", view.getAdapter().getItem(0));
        // With one record left, the empty-state view stays hidden.
        assertEquals(View.GONE, list.findViewById(R.id.record_empty).getVisibility());
    }
}
