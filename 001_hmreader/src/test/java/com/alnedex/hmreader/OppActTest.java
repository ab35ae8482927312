/*
 * Checks the app's reward activities against the balance the backend reports. The login reward is
 * shown in a result dialog once and not again after signing out and in. The popup gift pays a
 * visitor 50 coins, and the shelf's sign-in pays 10 once. The shelf shows banner and float
 * activity images that open their page or close. MineTest's helpers open tabs, log in and call the
 * API, so each test reads coins from the server and compares them with the balance on the mine
 * tab. The login account is cleared after each test.
 */
package com.alnedex.hmreader;

import static com.alnedex.hmreader.MineTest.api;
import static com.alnedex.hmreader.MineTest.main;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnedex.hmreader.app.biz.common.ui.HMWebViewActivity;
import com.alnedex.hmreader.app.biz.common.ui.MainActivity;
import com.alnedex.hmreader.app.biz.oppact.ui.OppPopupDialog;
import com.alnedex.hmreader.app.biz.user.userinfo.ui.MineInformationActivity;
import com.mob.MobSDK;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.TreeMap;

/** Operation activities: the login reward, the popup activity, the daily sign-in; each rewards once. */
public class OppActTest extends AppTestBase {

    @After
    public void tearDown() {
        MobSDK.setAccountForTest(null, null);
    }

    /**
     * A missing id gives a null view and a NullPointerException here, which fails the calling
     * test.
     */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Reads the balance from the API for the current session rather than from the screen, so
     * screen and server can be compared.
     */
    static int coins() throws Exception {
        return api("api/user/balance").getAsJsonObject().get("balance").getAsInt();
    }

    @Test
    public void loginRewardIsGivenOnce() throws Exception {
        MineTest.openMineTab();
        MineTest.loginAsUser10001();
        Dialog result = ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        assertEquals("登录礼", text(result, R.id.oppact_result_title));
        assertEquals("20阅读币已到账", text(result, R.id.oppact_result_desc));
        // The 20 coins named in the dialog must already be counted in the 320 the server reports.
        assertEquals(320, coins());
        result.findViewById(R.id.oppact_result_ok).performClick();
        // signing out on the profile page, then in again: the server refuses a second reward
        MineInformationActivity info = MineTest.startNext(MineInformationActivity.class);
        info.findViewById(R.id.info_logout).performClick();
        idle(2000);
        MineTest.comeBack();
        assertFalse(MineTest.text(R.id.login_hint_tv).isEmpty());
        MineTest.loginAsUser10001();
        assertEquals("书友小墨", MineTest.text(R.id.nickname_tv));
        // Every dialog shown so far is scanned because the first result dialog stays in the list;
        // only one still showing with a result title would mean a second reward.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing() && dialog.findViewById(R.id.oppact_result_title) != null);
        }
        assertEquals(320, coins());
        assertEquals("余额：320阅点", MineTest.text(R.id.balance_tv));
    }

    @Test
    public void popupActivityRewardsTheVisitor() throws Exception {
        MineTest.openMineTab();
        OppPopupDialog popup = null;
        // Keeps the last OppPopupDialog among the shown dialogs; if none was shown, popup stays
        // null and the next line throws.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            popup = dialog instanceof OppPopupDialog ? (OppPopupDialog) dialog : popup;
        }
        View cover = popup.findViewById(R.id.oppact_popup_cover);
        assertEquals("新人礼包", cover.getContentDescription());
        cover.performClick();
        idle(2000);
        assertFalse(popup.isShowing());
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("领取成功", text(result, R.id.oppact_result_title));
        assertEquals("50阅读币已到账", text(result, R.id.oppact_result_desc));
        // No login happens in this test, so the 50 coins go to the visitor's session, whose
        // balance goes from nothing to exactly 50.
        assertEquals(50, coins());
        MineTest.comeBack();
        assertEquals("余额：50阅点", MineTest.text(R.id.balance_tv));
    }

    @Test
    public void dailySignInRewardsOnce() throws Exception {
        MineTest.openMineTab();
        MineTest.openTab(MainActivity.HM_FRAG_SHELF);
        View sign = main.findViewById(R.id.btn_sign);
        assertTrue(sign.isShown());
        sign.performClick();
        idle(2000);
        // The button records the signed-in state in its tag rather than in visible text.
        assertEquals(Boolean.TRUE, sign.getTag());
        assertEquals(10, coins());
        // A second tap only shows a toast; the server balance must stay at 10.
        sign.performClick();
        idle(1000);
        assertEquals("已签到，获得10阅读币", ShadowToast.getTextOfLatestToast());
        assertEquals(10, coins());
        // back on the mine tab, the balance is the server's
        MineTest.openTab(MainActivity.HM_FRAG_MY);
        assertEquals("余额：10阅点", MineTest.text(R.id.balance_tv));
    }

    /** The activity pictures of a page, by their titles. */
    static Map<String, View> activityImages(View view, Map<String, View> out) {
        // Walks the tree depth first and keeps every shown view with the activity image id, keyed
        // by its content description. Two images with the same description keep only the last one
        // found. The TreeMap passed in sorts the keys, which the tests compare as text.
        if (view.getId() == R.id.oppact_image && view.isShown()) {
            out.put(view.getContentDescription().toString(), view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            activityImages(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void shelfShowsItsBannerAndFloatActivities() {
        MineTest.openMineTab();
        MineTest.openTab(MainActivity.HM_FRAG_SHELF);
        Map<String, View> shown = activityImages(main.getWindow().getDecorView(), new TreeMap<>());
        assertEquals("[登录有礼, 邀请好友]", shown.keySet().toString());
        shown.get("邀请好友").performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(HMWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").endsWith("pages/invite.html"));
        // closing the float leaves the banner
        ((View) shown.get("登录有礼").getParent()).findViewById(R.id.oppact_close).performClick();
        assertEquals("[邀请好友]", activityImages(main.getWindow().getDecorView(), new TreeMap<>()).keySet().toString());
    }
}
