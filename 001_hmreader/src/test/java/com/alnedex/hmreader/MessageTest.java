package com.alnedex.hmreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.Message;
import com.alnedex.hmreader.app.biz.book.anchor.ui.MyVoiceListActivity;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.common.ui.MainActivity;
import com.alnedex.hmreader.app.biz.common.ui.MainActivity_;
import com.alnedex.hmreader.app.biz.message.data.source.MessageReadCache;
import com.alnedex.hmreader.app.biz.message.model.MessageListItem;
import com.alnedex.hmreader.app.biz.message.ui.MessageSettingsActivity;
import com.alnedex.hmreader.app.biz.shelf.ShelfManager;
import com.mob.MobSDK;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;
import com.iflytek.lab.eventbus.EventBusManager;
import com.iflytek.lab.util.DateTimeUtil;
import com.alnedex.hmreader.app.event.AppForegroundEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Push and in-app messages: the banner on the main page, the system notification, a tap on either, the filters on
 * the way, and the message centre with its unread count on the mine tab.
 */
public class MessageTest extends AppTestBase {

    private static final String BOOK_UPDATE = "{title:'云海剑歌',text:'更新了',extra:{msgId:'m1',title:'《云海剑歌》更新了',"
            + "text:'第五章 剑鸣 已更新',scene:'0',notifyType:'0',hasAction:'1',sendTime:'1717948800000',"
            + "params:'{\"bookId\":\"1002\",\"latestChapterId\":205}'}}";

    private static final int BANNER = com.alnedex.hmreader.lib_biz.message.R.id.lib_biz_message_inner_notification;

    private ActivityController<MainActivity_> main;

    @Test
    public void pushedMessageShowsBannerOnMainPageAndItsTapRunsTheMessage() throws Exception {
        startMain();
        push(BOOK_UPDATE);
        idle(500);
        View banner = main.get().findViewById(BANNER);
        assertNotNull("banner on the main page", banner);
        assertEquals("《云海剑歌》更新了", text(banner, com.alnedex.hmreader.lib_biz.message.R.id.lib_biz_message_notification_title));
        assertEquals("第五章 剑鸣 已更新", text(banner, com.alnedex.hmreader.lib_biz.message.R.id.lib_biz_message_notification_content));

        banner.performClick();
        idle(500);
        assertNull("the tapped banner goes away", banner.getParent());
        // In front, the main page takes the message and runs its scene's processor: the shelf with the updated book.
        Intent fromMessage = nextStarted();
        assertEquals("m1", ((Message) fromMessage.getSerializableExtra("message.info")).msgId);
        main.pause().newIntent(fromMessage).resume();
        idle(2000);
        Intent shelf = nextStarted();
        assertEquals(MainActivity.HM_FRAG_SHELF, shelf.getIntExtra("fragment_index", -1));
        assertEquals("1002", shelf.getStringExtra("update_book_id"));
        assertEquals(205, shelf.getIntExtra("update_book_latestChapterId", 0));
    }

    @Test
    public void debugPageShowsItsTestMessageAsTheBannerOnceTheMainPageIsBack() throws Exception {
        startMain();
        AppModule.getMessageModule().debug(main.get());
        ActivityController<?> debug = open();
        main.pause().stop();
        ViewGroup page = (ViewGroup) ((ViewGroup) debug.get().findViewById(android.R.id.content)).getChildAt(0);
        List<String> texts = new ArrayList<>();
        for (int i = 1; i < page.getChildCount(); i++) {
            texts.add(((TextView) page.getChildAt(i)).getText().toString());
        }
        assertEquals("[展示应用内消息, 消息设置]", texts.toString());
        assertTrue(((TextView) page.getChildAt(0)).getText().toString().startsWith("deviceToken："));
        page.getChildAt(1).performClick();
        idle(300);

        debug.pause();
        main.restart().resume();
        debug.stop().destroy();
        idle(500);
        View banner = main.get().findViewById(BANNER);
        assertNotNull("shown once the main page is back", banner);
        assertEquals("测试消息", text(banner, com.alnedex.hmreader.lib_biz.message.R.id.lib_biz_message_notification_title));
    }

    @Test
    public void messageArrivingOnAnotherPageWaitsForTheMainPage() throws Exception {
        startMain();
        mineTab().findViewById(R.id.layout_message).performClick();
        ActivityController<?> centre = open();
        main.pause().stop();
        push(BOOK_UPDATE);
        push(BOOK_UPDATE.replace("notifyType:'0'", "notifyType:'1'"));
        assertNull(centre.get().findViewById(BANNER));
        assertEquals("a notification only when the app is in the background", 0, notifications());

        centre.pause();
        main.restart().resume();
        centre.stop().destroy();
        idle(500);
        assertNotNull("shown once the main page is back", main.get().findViewById(BANNER));
    }

    @Test
    public void voiceReadyPushMarksTheMineTabAndItsTapOpensMyVoices() throws Exception {
        String voiceReady = "{title:'云海剑歌',text:'主播已制作完成',extra:{msgId:'v1',title:'你的智能主播已制作完成',"
                + "scene:'7',notifyType:'0',hasAction:'1',sendTime:'1717948800000',"
                + "params:'{\"batchId\":\"b2\",\"voiceName\":\"新声音\"}'}}";
        startMain();
        main.pause().stop();
        push(voiceReady);
        main.restart().resume();
        View mine = mineTab();
        assertEquals("你的智能主播已制作完成", text(mine, R.id.clone_my_voice_tv));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.new_voice_dot).getVisibility());

        main.pause().stop();
        PushAgent.getInstance(main.get()).dispatchClick(new UMessage(new JSONObject(voiceReady)));
        assertEquals(MyVoiceListActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void pushInBackgroundIsASystemNotificationAndItsTapRunsTheMessage() throws Exception {
        startMain();
        main.pause().stop();
        push(BOOK_UPDATE);
        assertEquals("a notification titled as the push", 1, notifications());

        PushAgent.getInstance(main.get()).dispatchClick(new UMessage(new JSONObject(BOOK_UPDATE)));
        idle(500);
        Intent shelf = nextStarted();
        assertEquals(MainActivity_.class.getName(), shelf.getComponent().getClassName());
        assertEquals("1002", shelf.getStringExtra("update_book_id"));
    }

    @Test
    public void bookUpdateTappedInTheBackgroundOrInFrontEndsOnTheShelfWithTheBookMarked() throws Exception {
        startMain();
        for (String[] b : new String[][]{{"1002", "云海剑歌"}, {"1001", "青石镇旧事"}}) {
            Book book = new Book();
            book.bookId = b[0];
            book.name = b[1];
            ShelfManager.getInstance().addBook(book).blockingFirst();
        }
        // In the background the notification's tap brings the main page up on the shelf.
        main.pause().stop();
        PushAgent.getInstance(main.get()).dispatchClick(new UMessage(new JSONObject(BOOK_UPDATE)));
        main.newIntent(nextStarted()).restart().resume();
        idle(2000);
        assertEquals("[云海剑歌]", markedOnShelf());

        // In front the main page takes the message first, then its processor opens the shelf.
        tab(main.get(), MainActivity.HM_FRAG_STORE).performClick();
        PushAgent.getInstance(main.get()).dispatchClick(new UMessage(new JSONObject(BOOK_UPDATE.replace("1002", "1001"))));
        main.pause().newIntent(nextStarted()).resume();
        idle(2000);
        main.pause().newIntent(nextStarted()).resume();
        idle(2000);
        assertEquals("[青石镇旧事]", markedOnShelf());
    }

    /** The books marked as updated on the shelf, which must be the tab shown. */
    private String markedOnShelf() {
        assertTrue(tab(main.get(), MainActivity.HM_FRAG_SHELF).isSelected());
        GridView grid = main.get().findViewById(R.id.book_grid);
        List<String> marked = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tag = grid.getChildAt(i).findViewById(R.id.update_tag);
            if (tag != null && tag.getVisibility() == View.VISIBLE) {
                marked.add(text(grid.getChildAt(i), R.id.book_name));
            }
        }
        return marked.toString();
    }

    @Test
    public void sceneSwitchedOffInMessageSettingsIsDropped() throws Exception {
        startMain();
        mineTab().findViewById(R.id.layout_message).performClick();
        ActivityController<?> centre = open();
        centre.get().findViewById(com.alnedex.hmreader.lib_biz.message.R.id.lib_biz_message_settings).performClick();
        ActivityController<?> settings = open();
        assertEquals(MessageSettingsActivity.class, settings.get().getClass());
        ViewGroup bookUpdate = settings.get().findViewById(com.alnedex.hmreader.lib_biz.message.R.id.book_update_notification);
        bookUpdate.getChildAt(1).performClick();

        settings.pause().stop();
        centre.stop();
        main.stop();
        push(BOOK_UPDATE);
        assertEquals("book updates are off", 0, notifications());
        push(BOOK_UPDATE.replace("scene:'0'", "scene:'2'"));
        assertEquals("gift expiry is still on", 1, notifications());
    }

    @Test
    public void malformedAndUnknownScenePushesAreDropped() throws Exception {
        startMain();
        main.pause().stop();
        push(BOOK_UPDATE.replace("scene:'0'", "scene:'book'"));
        push(BOOK_UPDATE.replace("scene:'0'", "scene:'9'"));
        push(BOOK_UPDATE.replace(",sendTime:'1717948800000'", ""));
        assertEquals(0, notifications());
        push(BOOK_UPDATE);
        assertEquals(1, notifications());
    }

    @Test
    public void userTypeFilterFollowsTheAccount() throws Exception {
        String vipNotOpened = BOOK_UPDATE.replace("scene:'0'", "scene:'1',userType:'15'");
        startMain();
        main.pause().stop();
        push(vipNotOpened);
        assertEquals("a visitor has never opened VIP", 1, notifications());

        main.restart().resume();
        login();
        main.pause().stop();
        push(vipNotOpened);
        assertEquals("user 10001 is VIP", 1, notifications());
        push(BOOK_UPDATE.replace("scene:'0'", "scene:'1',userType:'0'"));
        assertEquals("a message for every user", 2, notifications());
    }

    @Test
    public void unreadCountReachesTheMineTabAndTheCentreListsMessagesAndMarksThemRead() throws Exception {
        startMain();
        TextView bubble = mineTab().findViewById(R.id.message_bubble);
        until("the unread count", () -> bubble.length() > 0);
        // A visitor is neither logged in nor VIP: the messages for logged-in users (m1) and VIPs (m3) are not counted.
        assertEquals("2", bubble.getText().toString());
        assertEquals(View.VISIBLE, bubble.getVisibility());
        mineTab().findViewById(R.id.layout_message).performClick();
        ActivityController<?> centre = open();
        ListView list = centre.get().findViewById(com.alnedex.hmreader.lib_biz.message.R.id.lib_biz_message_list);
        // Newest first; the activity that has ended (m5) and the messages for logged-in users and VIPs are not listed.
        assertEquals("[m2+, m4+]", rows(list));

        shadowOf(list).performItemClick(0);
        until("m2 reported read", () -> MessageReadCache.getInstance().isRead("m2"));
        assertEquals("[m2, m4+]", rows(list));
        // Opened as a tapped notification: the main page takes the message.
        assertEquals("m2", ((Message) nextStarted().getSerializableExtra("message.info")).msgId);
        centre.pause().stop().destroy();

        mineTab().findViewById(R.id.layout_message).performClick();
        assertEquals("[m2, m4+]", rows((ListView) open().get()
                .findViewById(com.alnedex.hmreader.lib_biz.message.R.id.lib_biz_message_list)));
    }

    @Test
    public void messagesMeantForOtherUsersAreNeitherListedNorCounted() throws Exception {
        startMain();
        login();
        // The balance reminder is for balances under 100 (user 10001 has 300 coins), the invitation for non-VIPs;
        // m1 is for logged-in users, m3 for VIPs.
        // The count made at login may come before the VIP status; the app counts again when it comes to the front.
        until("the VIP status", () -> AppModule.getUserModule().isVIP());
        EventBusManager.post(5, new AppForegroundEvent());
        TextView bubble = mineTab().findViewById(R.id.message_bubble);
        until("2 unread", () -> "2".equals(bubble.getText().toString()));
        mineTab().findViewById(R.id.layout_message).performClick();
        assertEquals("[m1+, m3+]", rows((ListView) open().get()
                .findViewById(com.alnedex.hmreader.lib_biz.message.R.id.lib_biz_message_list)));
    }

    @Test
    public void anActivityEndedByTheServersClockIsNotListed() throws Exception {
        // the server's clock is past the end of the invitation (m2), an activity
        DateTimeUtil.setServerTime(2082643200000L + 60000);
        try {
            startMain();
            mineTab().findViewById(R.id.layout_message).performClick();
            assertEquals("[m4+]", rows((ListView) open().get()
                    .findViewById(com.alnedex.hmreader.lib_biz.message.R.id.lib_biz_message_list)));
        } finally {
            DateTimeUtil.setServerTime(System.currentTimeMillis());
        }
    }

    /** Logs in as user 10001 with QQ from the mine tab; the account page then covers the main page. */
    private void login() {
        MobSDK.setAccountForTest("qq-openid-10001", "书友小墨");
        try {
            mineTab().findViewById(R.id.layout_user).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            until("logged in", () -> AppModule.getUserModule().isLogin());
        } finally {
            MobSDK.setAccountForTest(null, null);
        }
        main.pause().stop();
        main.restart().resume();
        until("the VIP status", () -> AppModule.getUserModule().isVIP());
        idle(1000);
    }

    /** The listed messages' ids, "+" marking the unread ones. */
    private static String rows(ListView list) {
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        until("the message list", () -> adapter.getCount() > 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            boolean unread = row.findViewById(com.alnedex.hmreader.lib_biz.message.R.id.lib_biz_message_item_unread)
                    .getVisibility() == View.VISIBLE;
            rows.add(((MessageListItem) adapter.getItem(i)).message.msgId + (unread ? "+" : ""));
        }
        return rows.toString();
    }

    private void startMain() {
        main = Robolectric.buildActivity(MainActivity_.class).setup();
        idle(12000);
        until("the visitor account", () -> AppModule.getUserModule().getUser() != null);
        nextStarted();
    }

    /** Runs the main looper until the answers the condition waits for have come in. */
    private static void until(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle(100);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private View mineTab() {
        tab(main.get(), MainActivity.HM_FRAG_MY).performClick();
        idle(2000);
        return main.get().findViewById(R.id.layout_message).getRootView();
    }

    /** Starts the activity asked for last. */
    private static ActivityController<?> open() throws ClassNotFoundException {
        Intent intent = nextStarted();
        ActivityController<?> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        idle(3000);
        return controller;
    }

    private static void push(String json) throws Exception {
        PushAgent.getInstance(RuntimeEnvironment.getApplication()).dispatchMessage(new UMessage(new JSONObject(json)));
        idle(300);
    }

    /** The system notifications of our pushes (LeakCanary posts its own). */
    private static int notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        int count = 0;
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if ("云海剑歌".equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                count++;
            }
        }
        return count;
    }

    /** The activity started last; the ones before it are dropped. */
    private static Intent nextStarted() {
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // older ones
        }
        return last;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
