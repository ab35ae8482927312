/*
 * Robolectric tests of the book detail screen. Each test starts the app, opens a book through
 * BookDetailActivity.start and startNext, and waits for either the name or the load-failed text.
 * It then checks the shown texts against the backend's data set and taps buttons, dialogs and
 * recommendations. The view helpers search the view tree by text and visibility, and BookShelfTest
 * reuses them through static imports. One test edits the backend config and the detail class's
 * static flag, then restores the flag because all tests share one process.
 */
package com.alnedex.hmreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnedex.hmreader.app.biz.book.detail.ui.BookDetailActivity;
import com.alnedex.hmreader.app.biz.book.detail.ui.BookDetailDiffActivity;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadListenActivity;
import com.alnedex.hmreader.app.biz.config.ConfigFlags;
import com.alnedex.hmreader.app.biz.common.ui.MainActivity_;
import com.alnedex.hmreader.app.biz.shelf.ShelfManager;
import com.alnedex.hmreader.app.biz.user.pay.ui.RechargeActivity2;
import com.alnedex.hmreader.app.biz.user.pay.ui.dialog.PurchaseDialog;
import com.alnedex.hmreader.common.storage.AudioStorage;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** The book detail screen, opened as the app opens it, against the backend's data set. */
public class BookDetailTest extends AppTestBase {

    /** Runs the looper until the condition holds (or 30 s of app time have passed). */
    static void waitFor(BooleanSupplier condition) {
        // Same bound as until: 300 rounds of idle(100).
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle(100);
        }
    }

    /** Opens the book's detail as the app does, and waits for the book or the load error. */
    static BookDetailActivity openDetail(Activity from, String bookId) throws Exception {
        BookDetailActivity.start(from, bookId, null);
        BookDetailActivity detail = startNext(from);
        // Either outcome ends the wait; text() reports a hidden name as empty, so a name view that
        // is still hidden does not count as loaded.
        waitFor(() -> text(detail, R.id.book_name).length() > 0
                || viewWithText(detail.findViewById(android.R.id.content), detail.getString(R.string.base_load_failed)) != null);
        return detail;
    }

    static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Only the view's own visibility is checked, not its parents'; a view that isn't a
        // TextView throws ClassCastException.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    /** The texts shown under the view, depth first. */
    static List<String> texts(View view, List<String> out) {
        // isShown also needs every ancestor visible, so text under a hidden branch is skipped even
        // though that branch's children are still walked.
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        // The instanceof test in the loop condition ends the loop at once for leaf views; a
        // parent's text is added before its children's.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /** The last shown view under root whose text is the given one (a dialog's button comes after its title). */
    static View viewWithText(View root, String text) {
        // found starts as the root's own match and every child that returns a view replaces it, so
        // the result is the last match in depth-first order, or null when no shown view matches.
        View found = root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString()) ? root : null;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = viewWithText(((ViewGroup) root).getChildAt(i), text);
            found = v != null ? v : found;
        }
        return found;
    }

    /** Taps the button with the given text in the showing dialog that has one. */
    static void clickInDialog(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also lists dialogs dismissed since, so only ones still showing are
            // searched; the first of those with a matching view is used.
            View button = dialog.isShowing() ? viewWithText(dialog.getWindow().getDecorView(), text) : null;
            if (button != null) {
                button.performClick();
                // Gives the click's work a second of looper time before the caller checks the
                // result.
                idle(1000);
                return;
            }
        }
        throw new AssertionError("no dialog with " + text);
    }

    @Test
    public void storeBookShowsItsBackendData() throws Exception {
        // 1001 is the free, finished four-chapter book in the backend's data set.
        BookDetailActivity detail = openDetail(startApp(), "1001");
        assertEquals("青石镇旧事", text(detail, R.id.book_name));
        assertEquals("林秋白", text(detail, R.id.book_author));
        assertTrue(text(detail, R.id.book_description).contains("离家十年的陈远回到青石镇"));
        assertEquals("免费", text(detail, R.id.price_tv));
        assertEquals("完结 共4章", text(detail, R.id.text_chapter_status));
        assertEquals("加入书架", text(detail, R.id.add_shelf));
    }

    @Test
    public void paidBookShowsItsPriceAndIsNotBoughtWithoutPayment() throws Exception {
        BookDetailActivity detail = openDetail(startApp(), "1002");
        assertEquals("云海剑歌", text(detail, R.id.book_name));
        assertEquals("20书币/千字", text(detail, R.id.price_tv));
        assertEquals("第五章 剑鸣", text(detail, R.id.text_chapter_status));

        // The visitor account has no coins: the purchase dialog asks for the price of chapters 3-5 and offers a recharge.
        detail.findViewById(R.id.btn_download).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PurchaseDialog); // shown once the price is known
        Dialog purchase = ShadowDialog.getLatestDialog();
        // The price and the button label are read only once the buy button is enabled, so the
        // checks don't race the dialog's loading.
        waitFor(() -> purchase.findViewById(R.id.purchase_buy).isEnabled());
        assertEquals("价格：60阅点（共3章）", ((TextView) purchase.findViewById(R.id.purchase_price)).getText().toString());
        TextView buy = purchase.findViewById(R.id.purchase_buy);
        assertEquals("余额不足，去充值", buy.getText().toString());
        buy.performClick();
        idle(1000);
        // The tap only records a request for RechargeActivity2; the test checks that request and
        // doesn't start the activity.
        assertEquals(RechargeActivity2.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // Nothing was bought, so the book did not go on the shelf.
        assertEquals("加入书架", text(detail, R.id.add_shelf));
        // blockingFirst waits for the first value the shelf check emits.
        assertFalse(ShelfManager.getInstance().isOnShelf("1002").blockingFirst());
    }

    @Test
    public void aFreeBookIsDownloadedAtOnce() throws Exception {
        BookDetailActivity detail = openDetail(startApp(), "1001");
        TextView state = detail.findViewById(R.id.textview_download_chapters);
        assertEquals("下载", state.getText().toString());
        detail.findViewById(R.id.btn_download).performClick();
        waitFor(() -> "已下载".equals(state.getText().toString()));
        assertEquals("已下载", state.getText().toString());
        // Chapter ids 101 to 104 are the four chapters the status line reported for this book,
        // each stored as its own file.
        for (int chapterId = 101; chapterId <= 104; chapterId++) {
            assertTrue(AudioStorage.getChapterFile("1001", chapterId).exists());
        }
        // getShownDialogs keeps dismissed dialogs too, so this proves no purchase dialog was ever
        // shown, not just that none is open now.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("no purchase is asked", dialog instanceof PurchaseDialog);
        }
    }

    @Test
    public void loadErrorShowsReloadViewAndReloadWorksOnceTheServerIsBack() throws Exception {
        MainActivity_ main = startApp();
        // The port is kept so the restarted server listens where the app already sends its
        // requests.
        int port = HMTestApp.server.port();
        // The server is stopped before the detail opens, so the first load fails.
        HMTestApp.server.stop();
        BookDetailActivity detail = openDetail(main, "1003");
        View root = detail.findViewById(android.R.id.content);
        View reload = viewWithText(root, detail.getString(R.string.base_load_failed));
        // On failure the message lists every shown text, telling what the screen showed instead.
        assertNotNull(texts(root, new ArrayList<String>()).toString(), reload);
        assertFalse(detail.findViewById(R.id.scrollview).isShown());

        HMTestApp.server = BackendServer.start(port);
        ((View) reload.getParent()).performClick();
        // Once the reload succeeds, the name fills in and the scroll view is shown again.
        waitFor(() -> text(detail, R.id.book_name).length() > 0);
        assertTrue(detail.findViewById(R.id.scrollview).isShown());
        assertEquals("江南草木记", text(detail, R.id.book_name));
        assertEquals("苏念", text(detail, R.id.book_author));
    }

    @Test
    public void recommendationsShowOtherBooksAndOpenTheirDetail() throws Exception {
        BookDetailActivity detail = openDetail(startApp(), "1001");
        ViewGroup rows = detail.findViewById(R.id.guess_layout);
        waitFor(() -> rows.getChildCount() > 0);
        List<String> names = texts(rows, new ArrayList<String>());
        // Exactly three recommendations, all books other than the open one.
        assertEquals(3, names.size());
        assertTrue(names.toString(), names.contains("云海剑歌") && names.contains("江南草木记") && names.contains("星河夜读"));
        assertFalse(detail.findViewById(R.id.next_group).isShown());

        // Recommendation rows carry their book id as tag; 1004 is the VIP-free book checked below.
        rows.findViewWithTag("1004").performClick();
        // startNext on the first detail picks up the start request that the row tap recorded
        // there.
        BookDetailActivity other = startNext(detail);
        assertEquals("星河夜读", text(other, R.id.book_name));
        assertEquals("许晴", text(other, R.id.book_author));
        // A VIP-free book shows a visitor its price and the VIP offer.
        assertEquals("15书币/千字", text(other, R.id.price_tv));
        assertEquals("VIP免费", text(other, R.id.start_vip));
    }

    /**
     * The detail screen reads the flag once, when its class is first loaded in the app's process; the tests share
     * one process, so the value a new process would read is set here.
     */
    private static void useDiffLayout(boolean on) throws Exception {
        // The field is written through sun.misc.Unsafe at its static base and offset, reached
        // through the theUnsafe field, rather than through Field.setBoolean, so the value goes
        // straight into the class's static storage without reflection's access checks.
        Field flag = BookDetailActivity.class.getDeclaredField("useDiffLayout");
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        unsafe.putBoolean(unsafe.staticFieldBase(flag), unsafe.staticFieldOffset(flag), on);
    }

    @Test
    public void theVariantTheServerTurnsOnShowsTheBookAddsItAndReads() throws Exception {
        // The server's data object is reached by reflection, and diffDetail is turned on in its
        // config before the app starts, so the config the app loads at startup carries it.
        Object data = ReflectionHelpers.getField(HMTestApp.server, "data");
        ReflectionHelpers.<JsonObject>getField(data, "config").getAsJsonObject("config").addProperty("diffDetail", true);
        MainActivity_ main = startApp();
        // The detail class's flag is then set to what the app parsed, as a freshly started process
        // would hold it.
        useDiffLayout(ConfigFlags.isDiffDetailEnabled());
        try {
            Activity detail = BookStoreTest.openDetail(main, "1001");
            // With the flag on, the screen opened is the variant activity rather than
            // BookDetailActivity.
            assertTrue(detail instanceof BookDetailDiffActivity);
            waitFor(() -> text(detail, R.id.book_name).length() > 0);
            assertEquals("青石镇旧事", text(detail, R.id.book_name));
            detail.findViewById(R.id.add_shelf_layout).performClick();
            idle(500);
            // After the tap, the label shows the on-shelf text and the shelf store agrees.
            assertEquals("已在书架", text(detail, R.id.add_shelf));
            assertTrue(ShelfManager.getInstance().isOnShelf("1001").blockingFirst());
            detail.findViewById(R.id.read_book_layout).performClick();
            idle(1000);
            // Reading only records a start of BookReadListenActivity; the test checks the request.
            assertEquals(BookReadListenActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Reset in finally, so later tests in this process get the default layout even when an
            // assertion above fails.
            useDiffLayout(false);
        }
    }
}
