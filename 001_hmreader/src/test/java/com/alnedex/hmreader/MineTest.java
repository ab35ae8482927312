/*
 * Drives the main screen's mine tab under Robolectric against the test backend, checking what the
 * tab and the pages it opens show for a visitor and for account 10001. Each test starts with
 * openMineTab, which builds MainActivity_, lets startup settle and taps the tab; the static
 * controller and main fields hold that activity for every helper, and tearDown clears them
 * together with the test sign-in account and the paid flag. Assertions usually compare two sides:
 * text reads a visible label, while api fetches the server's own data for whichever user id the
 * app holds at that moment. Pages launched from the tab are built by startNext from the intent the
 * main activity recorded last, and pages with web content are driven through the object bridge
 * returns.
 */
package com.alnedex.hmreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.book.detail.ui.BookDetailActivity;
import com.alnedex.hmreader.app.biz.book.detail.ui.BookDetailActivity_;
import com.alnedex.hmreader.app.biz.common.ui.MainActivity;
import com.alnedex.hmreader.app.biz.common.ui.MainActivity_;
import com.alnedex.hmreader.app.biz.converter.bridge.PayOrderConverter;
import com.alnedex.hmreader.app.biz.converter.bridge.VipPaymentBridge;
import com.alnedex.hmreader.app.biz.message.ui.MessageCenterActivity;
import com.alnedex.hmreader.app.biz.user.download.ui.DownloadManagerActivity;
import com.alnedex.hmreader.app.biz.user.invitefriends.ui.InviteFriendsActivity;
import com.alnedex.hmreader.app.biz.user.pay.ui.MineAccountActivity;
import com.alnedex.hmreader.app.biz.user.pay.ui.RechargeActivity2;
import com.alnedex.hmreader.app.biz.user.readpreferences.ui.ReadPreferencesActivity;
import com.alnedex.hmreader.app.biz.user.userinfo.ui.BrowseHistoryActivity;
import com.alnedex.hmreader.app.biz.user.userinfo.ui.MineInformationActivity;
import com.alnedex.hmreader.app.biz.user.vip.ui.MineVipActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iflytek.drip.DripPay;
import com.mob.MobSDK;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

/** The mine tab and the pages it opens, for a visitor and for the data set's user 10001. */
public class MineTest extends AppTestBase {

    /**
     * Shared by openMineTab and comeBack; static so the static helpers can reach it, and nulled
     * after each test.
     */
    static ActivityController<MainActivity_> controller;
    static MainActivity_ main;

    @After
    public void tearDown() {
        // The fake sign-in account and the paid flag are library-wide state, so they are reset
        // here or a test that set them would change the next one.
        MobSDK.setAccountForTest(null, null);
        DripPay.setPaidForTest(false);
        controller = null;
        main = null;
    }

    /** Starts the app and opens the mine tab by tapping it. */
    static void openMineTab() {
        // setup() runs create, start and resume, so the screen is laid out before the tab is
        // tapped.
        controller = Robolectric.buildActivity(MainActivity_.class).setup();
        main = controller.get();
        // The long idle gives the startup requests time to answer;
        // visitorAccountFromBackendAtStart expects the visitor id to already match the server by
        // the time the tab opens.
        idle(12000);
        openTab(MainActivity.HM_FRAG_MY);
        // Drops the intents recorded during startup, so getNextStartedActivity in a test returns
        // only what that test's own clicks started.
        shadowOf(main).clearNextStartedActivities();
    }

    static void openTab(int index) {
        tab(main, index).performClick();
        idle(2000);
    }

    /** The user leaves for another page and comes back to the tab. */
    static void comeBack() {
        // Runs the lifecycle callbacks of leaving and returning, which is when the tab re-reads
        // the account; the idle lets those answers reach the views.
        controller.pause().stop().restart().resume();
        idle(2000);
    }

    /** Signs in with QQ as user 10001 through the tab's user row, then comes back to the tab. */
    static void loginAsUser10001() {
        // The account must be set before the click: the first choice of the dialog then signs in
        // as this openid. failedSignInKeepsTheVisitor makes the same clicks without it and the
        // sign-in fails.
        MobSDK.setAccountForTest("qq-openid-10001", "QQ用户");
        main.findViewById(R.id.layout_user).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle(3000);
        comeBack();
    }

    static String text(int id) {
        TextView view = main.findViewById(id);
        // A hidden view counts as empty, so asserting "" passes both for an empty label and for
        // one that is not shown.
        return view.isShown() ? view.getText().toString() : "";
    }

    /** A server answer's data, read as the app would, for the current account. */
    static JsonElement api(String path) throws Exception {
        // The user id is appended with "&" when the path already has a query, else with "?":
        // "api/vip/order/status?orderId=V1" becomes "...status?orderId=V1&userId=<id>". The id is
        // read at call time, so after sign-in it is 10001.
        String url = HMTestApp.server.url() + path + (path.contains("?") ? "&" : "?") + "userId="
                + AppModule.getUserModule().getUserId();
        try (InputStreamReader in = new InputStreamReader(new URL(url).openStream(), "UTF-8")) {
            // Returns only the "data" member of the top-level object; callers read it as an object
            // or an array as the endpoint needs.
            return JsonParser.parseReader(in).getAsJsonObject().get("data");
        }
    }

    /** Starts the page that the main activity asked for last. */
    static <T extends Activity> T startNext(Class<T> cls) {
        // Popping the intent also checks it: the test fails if the tab started a page other than
        // cls.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The page is built from the recorded intent so it receives the extras the tab put in.
        T next = Robolectric.buildActivity(cls, intent).setup().get();
        idle(2000);
        return next;
    }

    static WebView webView(View view) {
        // Depth-first over the children in order; for a view that is not a ViewGroup the loop does
        // not run at all.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        // Children are searched before the view itself, so the view is returned only when none of
        // its descendants is a WebView, and null when neither is.
        return view instanceof WebView ? (WebView) view : null;
    }

    /** The page's JavaScript bridge, as the page's script reaches it. */
    static Object bridge(Activity page) {
        // Tests cast this object to the page's bridge type and call its methods as the page's
        // script would.
        return shadowOf(webView(page.getWindow().getDecorView())).getJavascriptInterface("HMBridge");
    }

    /** Taps the view with the given text in the dialog shown last. */
    static void clickInDialog(String text) {
        ArrayList<View> found = new ArrayList<>();
        // found.get(0) throws when no view in the latest dialog matches, which fails the test.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle(1000);
    }

    @Test
    public void visitorAccountFromBackendAtStart() throws Exception {
        openMineTab();
        String visitorId = AppModule.getUserModule().getUserId();
        // The visitor id the app holds equals the id the server reports for it, so the visitor
        // account came from the backend.
        assertEquals(visitorId, api("api/user/info").getAsJsonObject().get("userId").getAsString());
        assertFalse(AppModule.getUserModule().isLogin());
        assertEquals("我的", text(R.id.nickname_tv));
        assertEquals("点击登录", text(R.id.login_hint_tv));
        assertEquals("余额：0阅点", text(R.id.balance_tv));
        assertEquals("开通VIP", text(R.id.open_vip_btn));
    }

    @Test
    public void qqLoginShowsTheAccountOnTheTab() throws Exception {
        openMineTab();
        loginAsUser10001();
        assertEquals("10001", AppModule.getUserModule().getUserId());
        assertTrue(AppModule.getUserModule().isLogin());
        assertEquals("书友小墨", text(R.id.nickname_tv));
        assertEquals("一日不读书，胸臆无佳想。", text(R.id.personality_tv));
        assertEquals("", text(R.id.login_hint_tv));
        assertTrue(text(R.id.vip_time_tv).startsWith("VIP到期时间："));
        assertEquals("续费", text(R.id.open_vip_btn));
        // The balance is read from the server instead of written as a constant, and the label must
        // show exactly that number.
        int coins = api("api/user/balance").getAsJsonObject().get("balance").getAsInt();
        assertTrue(coins >= 300);
        assertEquals("余额：" + coins + "阅点", text(R.id.balance_tv));
        assertEquals("代金券：2", text(R.id.voucher_balance_tv));
    }

    @Test
    public void anAccountWithoutAvatarIsShownOnTheTab() throws Exception {
        // Reaches into the backend's data by reflection and, while holding that object's monitor,
        // removes the avatar field of user 10001 before the app first loads the account.
        Object data = ReflectionHelpers.getField(HMTestApp.server, "data");
        synchronized (data) {
            Map<String, JsonObject> users = ReflectionHelpers.getField(data, "users");
            users.get("10001").remove("userAvatar");
        }
        openMineTab();
        loginAsUser10001();
        assertTrue(AppModule.getUserModule().isLogin());
        assertEquals("书友小墨", text(R.id.nickname_tv));
    }

    @Test
    public void vipOrderLeftUnpaidGrantsNoVip() throws Exception {
        openMineTab();
        main.findViewById(R.id.open_vip_btn).performClick();
        MineVipActivity vip = startNext(MineVipActivity.class);
        // The VIP page is web content; the loaded URL shows the right page was opened.
        assertTrue(shadowOf(webView(vip.getWindow().getDecorView())).getLastLoadedUrl().endsWith("pages/vip.html"));
        // the page's channel is WeChat: the order is made on the server, then the payment answers unpaid
        ((VipPaymentBridge) bridge(vip)).openVip("{\"productId\":\"vip_month\",\"productName\":\"连续包月\",\"price\":\"15\","
                + "\"channel\":{\"channel\":\"wxpay_wap\",\"name\":\"微信支付\"}}", "onVipOpened");
        idle(2000);
        // The order the bridge keeps carries the server's id, which starts with "V" for VIP
        // orders; the server reports it unpaid.
        String orderId = ((VipPaymentBridge) bridge(vip)).getCurrentOrder().orderId;
        assertTrue(orderId.startsWith("V"));
        assertFalse(api("api/vip/order/status?orderId=" + orderId).getAsJsonObject().get("paid").getAsBoolean());
        assertEquals(vip.getString(R.string.recharge_fail_tips), ShadowToast.getTextOfLatestToast());
        vip.finish();
        // Finishing the page after a failed payment hands the tab the failed result code.
        assertEquals(MineVipActivity.BUY_VIP_RESULT_FAILED, shadowOf(vip).getResultCode());
        comeBack();
        // The server still gives the visitor no VIP status, and the tab's button keeps offering to
        // open VIP.
        assertEquals(0, api("api/user/vip").getAsJsonObject().get("status").getAsInt());
        assertFalse(AppModule.getUserModule().isVIP());
        assertEquals("开通VIP", text(R.id.open_vip_btn));
    }

    /** Buys 600 coins for 6 yuan with WeChat on the recharge page, as the page's link does. */
    static RechargeActivity2 rechargeSixYuan() {
        // The recharge button opens the recharge page, whose bridge then receives the same order
        // JSON the page's link sends.
        main.findViewById(R.id.recharge_btn).performClick();
        RechargeActivity2 page = startNext(RechargeActivity2.class);
        assertTrue(shadowOf(webView(page.getWindow().getDecorView())).getLastLoadedUrl().endsWith("pages/recharge.html"));
        ((PayOrderConverter) bridge(page)).recharge("{\"amount\":{\"money\":\"6\",\"coin\":600},"
                + "\"payChannel\":{\"channel\":\"wxpay_wap\",\"name\":\"支付\"}}");
        idle(2000);
        // Recharge orders get ids starting with "R", as against "V" for VIP orders.
        assertTrue(((PayOrderConverter) bridge(page)).getOrder().orderId.startsWith("R"));
        return page;
    }

    @Test
    public void unpaidRechargeKeepsTheBalance() throws Exception {
        openMineTab();
        RechargeActivity2 page = rechargeSixYuan();
        assertEquals("充值失败", ShadowToast.getTextOfLatestToast());
        page.finish();
        // An unpaid recharge ends the page with RESULT_CANCELED, and the server balance stays at
        // 0.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        comeBack();
        assertEquals(0, api("api/user/balance").getAsJsonObject().get("balance").getAsInt());
        assertEquals("余额：0阅点", text(R.id.balance_tv));
    }

    @Test
    public void paidBillingStillWaitsForTheServer() throws Exception {
        openMineTab();
        // Billing now reports the payment as paid, but the balance follows only the server's order
        // status.
        DripPay.setPaidForTest(true);
        RechargeActivity2 page = rechargeSixYuan();
        // the server answers paid:false for its orders: the app offers to ask again
        assertEquals("正在同步订单状态...", ShadowToast.getTextOfLatestToast());
        // Taps the query button in the dialog shown after the sync toast; the server still answers
        // unpaid, which ends in the failure toast.
        clickInDialog("查询充值结果");
        idle(1000);
        assertEquals("充值失败，如有疑问请联系客服", ShadowToast.getTextOfLatestToast());
        page.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        comeBack();
        assertEquals("余额：0阅点", text(R.id.balance_tv));
    }

    @Test
    public void accountPageShowsTheBackendBalance() throws Exception {
        openMineTab();
        loginAsUser10001();
        main.findViewById(R.id.layout_balance_detail).performClick();
        MineAccountActivity account = startNext(MineAccountActivity.class);
        int coins = api("api/user/balance").getAsJsonObject().get("balance").getAsInt();
        assertEquals("余额：" + coins + "阅点", ((TextView) account.findViewById(R.id.account_balance)).getText().toString());
        assertEquals("代金券：2", ((TextView) account.findViewById(R.id.account_voucher)).getText().toString());
    }

    @Test
    public void browseHistoryListsTheOpenedBooks() throws Exception {
        openMineTab();
        // Two detail pages are opened, 1003 first and then 1001; the history lists the newest
        // first, so item 0 is the title of 1001 and item 1 the title of 1003.
        BookDetailActivity.start(main, "1003", null);
        startNext(BookDetailActivity_.class);
        BookDetailActivity.start(main, "1001", null);
        startNext(BookDetailActivity_.class);
        main.findViewById(R.id.layout_history).performClick();
        BrowseHistoryActivity history = startNext(BrowseHistoryActivity.class);
        ListView list = history.findViewById(R.id.record_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("青石镇旧事", list.getAdapter().getItem(0));
        assertEquals("江南草木记", list.getAdapter().getItem(1));
        // Clearing empties both the list on the page and the history on the server.
        history.findViewById(R.id.record_clear).performClick();
        idle(1000);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, api("api/user/history").getAsJsonArray().size());
    }

    @Test
    public void messageEntryShowsTheUnreadCount() {
        openMineTab();
        // The unread count comes from the message module and must show in the tab's bubble; the
        // tap is only checked to request the message centre, which is not built.
        int unread = AppModule.getMessageModule().queryUnreadMessageBundle().count;
        assertTrue(unread > 0);
        assertEquals(String.valueOf(unread), text(R.id.message_bubble));
        main.findViewById(R.id.layout_message).performClick();
        assertEquals(MessageCenterActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void readingPreferencesAreShownAndSaved() throws Exception {
        openMineTab();
        loginAsUser10001();
        // The label is trimmed because only the named choices matter. User 10001 starts with male
        // and published books chosen.
        assertEquals("男生小说 出版图书", text(R.id.read_preferences_des_tv).trim());
        main.findViewById(R.id.layout_read_preferences).performClick();
        ReadPreferencesActivity prefs = startNext(ReadPreferencesActivity.class);
        // Each button toggles its choice: male goes off and female on, leaving female and
        // published, which the server stores as [20,30].
        prefs.findViewById(R.id.pref_male).performClick();
        prefs.findViewById(R.id.pref_female).performClick();
        prefs.findViewById(R.id.pref_save).performClick();
        idle(1000);
        // Saving closes the page.
        assertTrue(prefs.isFinishing());
        assertEquals("[20,30]", api("api/user/preferences").toString());
        comeBack();
        assertEquals("女生小说 出版图书", text(R.id.read_preferences_des_tv).trim());
        // none chosen: the server keeps none and the tab names none
        main.findViewById(R.id.layout_read_preferences).performClick();
        prefs = startNext(ReadPreferencesActivity.class);
        // Turning off both remaining choices leaves none: the server keeps an empty list and the
        // label becomes empty.
        prefs.findViewById(R.id.pref_female).performClick();
        prefs.findViewById(R.id.pref_publish).performClick();
        prefs.findViewById(R.id.pref_save).performClick();
        idle(1000);
        assertEquals("[]", api("api/user/preferences").toString());
        comeBack();
        assertEquals("", text(R.id.read_preferences_des_tv));
    }

    @Test
    public void inviteFriendsShowsNewInvitesUntilOpened() {
        openMineTab();
        loginAsUser10001();
        // The entry shows a count of 2 new invites; the tap clears it before the invite page is
        // built, and it stays cleared after coming back.
        assertEquals("2", text(R.id.invite_count_tv));
        assertTrue(main.findViewById(R.id.invite_friends_bubble).isShown());
        main.findViewById(R.id.layout_invite).performClick();
        assertEquals("", text(R.id.invite_count_tv));
        InviteFriendsActivity invite = startNext(InviteFriendsActivity.class);
        assertTrue(shadowOf(webView(invite.getWindow().getDecorView())).getLastLoadedUrl().endsWith("pages/invite.html"));
        comeBack();
        assertEquals("", text(R.id.invite_count_tv));
    }

    @Test
    public void failedSignInKeepsTheVisitor() {
        openMineTab();
        String visitorId = AppModule.getUserModule().getUserId();
        main.findViewById(R.id.layout_user).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle(2000);
        // Without a test account the sign-in fails: no page is started and the visitor keeps its
        // id and the sign-in hint.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(visitorId, AppModule.getUserModule().getUserId());
        assertFalse(AppModule.getUserModule().isLogin());
        assertEquals("点击登录", text(R.id.login_hint_tv));
    }

    @Test
    public void profilePageRenamesAndSignsOut() throws Exception {
        openMineTab();
        loginAsUser10001();
        // After the sign-in flow the next started intent is the profile page, which is built here.
        MineInformationActivity info = startNext(MineInformationActivity.class);
        ((EditText) info.findViewById(R.id.info_nickname)).setText("小墨");
        info.findViewById(R.id.info_save).performClick();
        idle(1000);
        // Saving sends the new nickname to the server, and the tab shows it after coming back.
        assertEquals("小墨", api("api/user/info").getAsJsonObject().get("userNickName").getAsString());
        comeBack();
        assertEquals("小墨", text(R.id.nickname_tv));
        main.findViewById(R.id.layout_user).performClick();
        info = startNext(MineInformationActivity.class);
        // Signing out goes back to a visitor, so the id, VIP status and balance checks below all
        // describe the new visitor.
        info.findViewById(R.id.info_logout).performClick();
        idle(2000);
        comeBack();
        // a new visitor: neither the account nor its VIP stays
        assertFalse(AppModule.getUserModule().isLogin());
        assertFalse("10001".equals(AppModule.getUserModule().getUserId()));
        assertFalse(AppModule.getUserModule().isVIP());
        assertEquals("点击登录", text(R.id.login_hint_tv));
        assertEquals("开通VIP", text(R.id.open_vip_btn));
        assertEquals("余额：0阅点", text(R.id.balance_tv));
    }

    @Test
    public void paymentPagesNeedTheNetwork() {
        openMineTab();
        // A null active network means no connection; each of the four entries then shows the
        // network toast and starts nothing.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int id : new int[]{R.id.recharge_btn, R.id.open_vip_btn, R.id.layout_vip, R.id.layout_balance_detail}) {
            // Reset per entry so the toast checked is the one this click raised.
            ShadowToast.reset();
            main.findViewById(id).performClick();
            assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void downloadsPageShowsNoAudio() {
        openMineTab();
        main.findViewById(R.id.layout_download).performClick();
        DownloadManagerActivity downloads = startNext(DownloadManagerActivity.class);
        // A new install has no downloads, so the list is empty and the empty view is shown.
        assertEquals(0, ((ListView) downloads.findViewById(R.id.record_list)).getAdapter().getCount());
        assertTrue(downloads.findViewById(R.id.record_empty).isShown());
    }
}
