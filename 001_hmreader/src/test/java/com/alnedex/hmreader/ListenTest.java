/*
 * Robolectric tests that drive the listen page end to end. Most open a book's detail page, tap
 * listen, and advance virtual time on the main looper while checking the shared PlayerService
 * state, the playing chapter, the lyric list and the page texts. The player states read here are 4
 * while speaking, 5 when paused, and 1 after a stop for a purchase or the end-of-chapter timer.
 * chapter() counts text-book chapters from 1, while TtsPlaybackSource counts epub chapters from 0.
 * Because nextStarted drains the started-activity queue, each call sees only pages opened since
 * the previous drain.
 */
package com.alnedex.hmreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.IBookProgress;
import com.alnedex.hmreader.app.bean.IChapter;
import com.alnedex.hmreader.app.biz.book.detail.ui.BookDetailActivity;
import com.alnedex.hmreader.app.biz.book.domain.VirtualAnchor;
import com.alnedex.hmreader.app.biz.book.reading.bean.HMTextStreamLineWrapper;
import com.alnedex.hmreader.app.biz.book.reading.presenter.ChapterPlaybackLoader;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayerService;
import com.alnedex.hmreader.app.biz.book.reading.service.TtsPlaybackSource;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadListenActivity;
import com.alnedex.hmreader.app.biz.book.reading.ui.LrcAdapter;
import com.alnedex.hmreader.app.biz.book.reading.ui.NotificationToListenActivity;
import com.alnedex.hmreader.app.biz.book.reading.ui.NotificationToReadActivity;
import com.alnedex.hmreader.app.biz.book.reading.ui.SpeedDialog;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.common.ui.MainActivity;
import com.alnedex.hmreader.app.biz.common.ui.CellularPlayDialog;
import com.alnedex.hmreader.app.biz.common.ui.MainActivity_;
import com.alnedex.hmreader.app.biz.common.ui.SettingActivity;
import com.alnedex.hmreader.app.biz.config.BookConfigStore;
import com.alnedex.hmreader.app.biz.user.pay.ui.BuyActivity;
import com.alnedex.hmreader.common.storage.AudioStorage;
import com.iflytek.lab.bean.Range;
import com.iflytek.ys.common.speech.SynthesizerFactory;
import com.mob.MobSDK;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Listening: the listen page, the player service and its queues, speed, timer, lyrics, quick play. */
public class ListenTest extends AppTestBase {

    /**
     * Runs before each test: the cellular consent lives in a static field, so a consent from one
     * test would otherwise carry into the next.
     */
    @Before
    public void freshRun() {
        // asked once per run of the app
        ReflectionHelpers.setStaticField(ChapterPlaybackLoader.class, "cellularAllowed", false);
        // Frames follow the looper's clock: a running list animation would otherwise keep an idle going for ever.
        ShadowChoreographer.setPaused(true);
    }

    private static void wifi() {
        // Reports a connected Wi-Fi network; mobileNetworkAsksBeforePlaying skips this call and
        // expects the cellular prompt.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static Activity detail(Activity main, String bookId) throws Exception {
        // Starts the detail page through its static starter; startNext then builds the activity
        // that the intent asked for.
        BookDetailActivity.start(main, bookId, null);
        return startNext(main);
    }

    /** The detail page's listen button, on Wi-Fi. */
    private static BookReadListenActivity listen(String bookId) throws Exception {
        Activity main = startApp();
        // Wi-Fi is set before the listen tap, so playback starts without the cellular prompt.
        wifi();
        return clickListen(detail(main, bookId));
    }

    private static BookReadListenActivity clickListen(Activity detail) throws Exception {
        detail.findViewById(R.id.listen_book_layout).performClick();
        // Gives the tap 500 ms of virtual time so the listen page's launch intent is issued before
        // startNext reads it.
        idle(500);
        return startNext(detail);
    }

    /** Runs the looper until the condition holds or max ms of virtual time have passed. */
    private static void idleUntil(BooleanSupplier done, long maxMs) throws InterruptedException {
        // Checks the condition before each 100 ms step, so a condition that already holds costs no
        // time; maxMs 60000 allows at most 600 steps. At t = 0, 1000, 2000 ms and so on it sleeps
        // 10 ms of real time so work on other threads can catch up.
        for (long t = 0; t < maxMs && !done.getAsBoolean(); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (t % 1000 == 0) {
                Thread.sleep(10);
            }
        }
    }

    private static int state() {
        return PlayerService.getPlayState();
    }

    private static int chapter() {
        IChapter chapter = PlayerService.getPlayingChapter();
        // Gives -1 when nothing is playing; chapter numbers start at 1.
        return chapter == null ? -1 : chapter.getChapterInfo().getChapterIndex(-1);
    }

    private static void idleUntilChapter(int chapter, long maxMs) throws InterruptedException {
        // Also requires the speaking state, so a chapter that is loaded but stopped for a purchase
        // does not count.
        idleUntil(() -> chapter() == chapter && state() == 4, maxMs);
    }

    /** The last page opened of the given class. */
    private static Intent nextStarted(Class<?> cls) {
        Intent found = null;
        // Drains every pending started intent and keeps the last one whose component class
        // matches; the assertion fails if none matched.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        assertNotNull(cls.getSimpleName() + " opened", found);
        return found;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String lrcLine(Activity a, int position) {
        ListView list = a.findViewById(R.id.list);
        return ((HMTextStreamLineWrapper) list.getAdapter().getItem(position)).mLine.text;
    }

    private static Range highlight(Activity a) {
        return ((LrcAdapter) ((ListView) a.findViewById(R.id.list)).getAdapter()).getHighlightRange();
    }

    private static int seconds(String time) {
        String[] parts = time.split(":");
        // Parses "mm:ss" into seconds, e.g. "14:59" gives 14 * 60 + 59 = 899.
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches on either text or content description and clicks the first match; with no match,
        // get(0) throws.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    private static void chooseItem(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares String.valueOf(item) with the label, so labels such as "2.0X" must equal
            // the items' toString; passing a real item view lets the click listener use it.
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    @Test
    public void freeBookPlaysChapterOneThenGoesOnToChapterTwo() throws Exception {
        BookReadListenActivity page = listen("1001");
        // On Wi-Fi the listen page is speaking chapter 1 as soon as it opens.
        assertEquals(4, state());
        assertEquals(1, chapter());
        idle(5000);
        assertTrue(((SeekBar) page.findViewById(R.id.seekBar)).getProgress() > 0);
        assertNotEquals("00:00", text(page, R.id.time_start));
        assertEquals("第一章 雨落青石镇", lrcLine(page, 0));
        assertTrue(lrcLine(page, 1).startsWith("青石镇的雨"));
        // A non-empty highlight shows that the sentence progress broadcasts reached the lyric
        // list.
        assertFalse(highlight(page).isEmpty());

        // Allows up to a minute of virtual time for chapter one, which takes about 43 s at 1.0X,
        // to finish and hand over to chapter 2.
        idleUntilChapter(2, 60000);
        assertEquals(2, chapter());
        idle(1000);
        assertEquals("第二章 老茶馆", lrcLine(page, 0));
    }

    @Test
    public void playButtonPausesAndResumes() throws Exception {
        BookReadListenActivity page = listen("1001");
        idle(3000);
        // The first tap pauses, and the elapsed time then stays put for 5 s; the second tap
        // resumes, and the time moves past the paused value.
        page.findViewById(R.id.play_pause_btn).performClick();
        idle(300);
        assertEquals(5, state());
        String pausedAt = text(page, R.id.time_start);
        idle(5000);
        assertEquals(pausedAt, text(page, R.id.time_start));

        page.findViewById(R.id.play_pause_btn).performClick();
        idle(8000);
        assertEquals(4, state());
        assertTrue(seconds(text(page, R.id.time_start)) > seconds(pausedAt));
    }

    @Test
    public void nextChapterButtonSpeaksTheNextChapter() throws Exception {
        BookReadListenActivity page = listen("1001");
        idle(2000);
        // The next-chapter button must reach chapter 2 in at most 5 s of virtual time, well short
        // of the chapter's natural end.
        page.findViewById(R.id.next_chapter).performClick();
        idleUntilChapter(2, 5000);
        assertEquals(2, chapter());
        idle(1000);
        assertEquals("第二章 老茶馆", lrcLine(page, 0));
    }

    @Test
    public void aChapterChosenInTheCatalogEndsTheListeningReportedSoFar() throws Exception {
        BookReadListenActivity page = listen("1001");
        idle(2000);
        ShadowLog.clear();
        chooseInCatalog(page, 1);
        String events = ShadowLog.getLogsForTag("BaseStatApi").toString();
        assertTrue(events, events.contains("onEvent listen_end"));
        // listen_end comes before the last listen_start, so the earlier session was closed before
        // the chosen chapter started its own.
        assertTrue(events, events.indexOf("onEvent listen_end") < events.lastIndexOf("onEvent listen_start"));
    }

    @Test
    public void aSeekWhilePausedIsWherePlayResumes() throws Exception {
        BookReadListenActivity page = listen("1001");
        idle(3000);
        page.findViewById(R.id.play_pause_btn).performClick();
        idle(300);
        SeekBar bar = page.findViewById(R.id.seekBar);
        // Sets 80 % of the bar and fires the stop-tracking callback the way a drag release would;
        // the resumed time must be at least 70 % of the total, which leaves slack for rounding.
        bar.setProgress(bar.getMax() * 8 / 10);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        page.findViewById(R.id.play_pause_btn).performClick();
        idle(2000);
        assertEquals(4, state());
        assertTrue(seconds(text(page, R.id.time_start)) >= seconds(text(page, R.id.time_end)) * 7 / 10);
    }

    @Test
    public void fasterSpeedShortensTheSpeakingTime() throws Exception {
        BookReadListenActivity page = listen("1001");
        // Total speaking time at 1.0X; after choosing 2.0X it must halve within 1 s, e.g. 43 s
        // becomes 21 or 22 s.
        int normal = seconds(text(page, R.id.time_end));
        page.findViewById(R.id.btn_speed_layout).performClick();
        idle(300);
        SpeedDialog dialog = null;
        // The speed dialog is looked up among the page's fragments; if there are several, the last
        // one is used.
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f instanceof SpeedDialog) {
                dialog = (SpeedDialog) f;
            }
        }
        assertNotNull("speed dialog", dialog);
        chooseItem(dialog.getView().findViewById(R.id.timer_list), "2.0X");
        idle(300);
        assertEquals("2.0X", text(page, R.id.tv_speed));
        assertEquals(normal / 2.0, seconds(text(page, R.id.time_end)), 1);
        // the chapter takes ~43 s at 1.0X
        idleUntilChapter(2, 25000);
        assertEquals(2, chapter());
    }

    @Test
    public void anotherAnchorSpeaksOn() throws Exception {
        BookReadListenActivity page = listen("1001");
        // Turns on engine logging so the voice handed to the synthesizer shows up in the
        // Synthesizer log.
        SynthesizerFactory.setLogEnable(true);
        assertEquals(page.getString(R.string.read_listen_anchor_name, "晓燕"), text(page, R.id.text_audio_name));
        page.findViewById(R.id.change_anchor).performClick();
        idle(1000);
        ListView anchors = ShadowDialog.getLatestDialog().findViewById(R.id.anchor_list);
        for (int i = 0; i < anchors.getAdapter().getCount(); i++) {
            Object item = anchors.getAdapter().getItem(i);
            if (item instanceof VirtualAnchor && "晓峰".equals(((VirtualAnchor) item).name)) {
                anchors.performItemClick(anchors.getAdapter().getView(i, null, anchors), i, i);
            }
        }
        idle(1000);
        // After the choice the player's result carries the new anchor id, the page label follows
        // it, and speaking continues.
        assertEquals("xiaofeng", HMApp.getPlayer().getPlayingResult().virtualAnchor.id);
        assertEquals(page.getString(R.string.read_listen_anchor_name, "晓峰"), text(page, R.id.text_audio_name));
        assertEquals(4, state());
        // the engine was handed the anchor's voice
        List<ShadowLog.LogItem> engine = ShadowLog.getLogsForTag("Synthesizer");
        // The most recent engine entry names the new voice, so speech after the switch uses it.
        assertTrue(engine.get(engine.size() - 1).msg.startsWith("speak with voice xiaofeng "));
    }

    @Test
    public void sleepTimerPausesWhenItRunsOut() throws Exception {
        Activity main = startApp();
        wifi();
        Activity detail = detail(main, "1001");
        // a downloaded first chapter that takes 20 minutes to speak
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 1200; i++) {
            text.append("雨下个不停。");
        }
        // The chapter file is written before the listen tap, so the player reads this long text
        // instead of the usual chapter.
        try (FileOutputStream out = new FileOutputStream(AudioStorage.getChapterFile("1001", 101))) {
            out.write(text.toString().getBytes("UTF-8"));
        }
        BookReadListenActivity page = clickListen(detail);
        assertEquals(4, state());

        page.findViewById(R.id.btn_timer_layout).performClick();
        idle(300);
        Dialog timer = ShadowDialog.getLatestDialog();
        chooseItem(timer.findViewById(R.id.timer_list), "15分钟");
        idle(1000);
        // One second after choosing 15 minutes, the countdown shows 14:59.
        assertEquals("14:59", text(page, R.id.text_timer));

        // The condition never holds, so this runs the full 14 * 60000 + 50000 = 890000 ms (14:50);
        // the player must still be speaking then.
        idleUntil(() -> false, 14 * 60000 + 50000);
        assertEquals(4, state());
        // Within the next 20 s, past the 15-minute mark, the player pauses and the timer label
        // goes back to its idle text.
        idleUntil(() -> state() != 4, 20000);
        assertEquals(5, state());
        assertEquals(page.getString(R.string.player_timing_text), text(page, R.id.text_timer));
    }

    /** The app on Wi-Fi, user 10001 (300 coins, owns chapter 3 of 1002) signed in with QQ from the mine tab. */
    private static MainActivity_ signedIn() {
        ActivityController<MainActivity_> home = Robolectric.buildActivity(MainActivity_.class).setup();
        idle(12000);
        wifi();
        tab(home.get(), MainActivity.HM_FRAG_MY).performClick();
        idle(2000);
        MobSDK.setAccountForTest("qq-openid-10001", "QQ用户");
        home.get().findViewById(R.id.layout_user).performClick();
        // The first item of the sign-in choice dialog uses the test account set just above.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle(3000);
        MobSDK.setAccountForTest(null, null);
        // Cycles the home activity after sign-in, then clears its started activities so later
        // nextStarted calls see only the pages opened afterwards.
        home.pause().stop().restart().resume();
        idle(2000);
        shadowOf(home.get()).clearNextStartedActivities();
        return home.get();
    }

    /** The purchase offered is made with coins and the chapter played at once on Wi-Fi; returns the page's purchase request. */
    private static Intent buy(BookReadListenActivity page) throws Exception {
        // Stopped (1) with pause cause 1 is the state in which the page offers a purchase.
        assertEquals(1, state());
        assertEquals(1, HMApp.getPlayer().getPauseCause());
        Intent ask = nextStarted(BuyActivity.class);
        // The buy page is built from the listen page's own request; tapping purchase_buy in its
        // dialog pays, and the page then finishes.
        BuyActivity buy = Robolectric.buildActivity(BuyActivity.class, ask).setup().get();
        idle(2000);
        ShadowDialog.getLatestDialog().findViewById(R.id.purchase_buy).performClick();
        idle(2000);
        assertTrue(buy.isFinishing());
        // Feeds the buy page's result back to the listen page, as the system would on return; the
        // page then plays the bought chapter.
        shadowOf(page).receiveResult(ask, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
        idle(3000);
        assertFalse(CellularPlayDialog.isShowing(page)); // on Wi-Fi the bought chapter plays without asking
        assertEquals(4, state());
        return ask;
    }

    /** Chapter 4 of 1002 is offered: bought, it is spoken. */
    private static void buyChapterFour(BookReadListenActivity page) throws Exception {
        // The purchase request carries chapterId 204; once bought, the player is on chapter 4 with
        // more than 100 characters of text queued.
        assertEquals(204, buy(page).getIntExtra("chapterId", -1));
        assertEquals(4, chapter());
        assertTrue(HMApp.getPlayer().getPlayQueue().getTextLength() > 100);
        idle(1000);
        assertEquals("第四章 夜渡寒江", lrcLine(page, 0)); // the bought chapter's lyrics
    }

    private static void chooseInCatalog(BookReadListenActivity page, int position) {
        page.findViewById(R.id.audio_catalog).performClick();
        idle(1000);
        ListView catalog = ((View) page.findViewById(R.id.catalog_pager)).findViewById(R.id.list);
        catalog.performItemClick(catalog.getAdapter().getView(position, null, catalog), position, position);
        idle(3000);
    }

    @Test
    public void paidChapterStopsToAskForThePurchaseAndIsSpokenOnceBought() throws Exception {
        BookReadListenActivity page = clickListen(detail(signedIn(), "1002"));
        // Chapter 3 is owned, so it is spoken; up to 2 min is allowed to reach it and 1 more min
        // for speaking to stop at the unbought chapter 4.
        idleUntilChapter(3, 120000);
        idleUntil(() -> state() != 4, 60000);
        idle(1000);
        assertEquals(3, chapter());
        buyChapterFour(page);
    }

    @Test
    public void paidChapterChosenInTheCatalogIsOfferedAndSpokenOnceBought() throws Exception {
        BookReadListenActivity page = clickListen(detail(signedIn(), "1002"));
        // Catalog positions count from 0, so position 3 is chapter 4.
        chooseInCatalog(page, 3);
        buyChapterFour(page);
    }

    @Test
    public void paidEpubChapterChosenInTheCatalogIsSpokenOnceBought() throws Exception {
        BookReadListenActivity page = clickListen(detail(signedIn(), "1003"));
        // the trial file leaves the third chapter out
        chooseInCatalog(page, 2);
        assertEquals("1003", buy(page).getStringExtra("bookId"));
        assertEquals(2, ((TtsPlaybackSource) HMApp.getPlayer().getPlayQueue()).getChapterIndex());
        assertTrue(HMApp.getPlayer().getPlayQueue().getTextLength() > 100);
    }

    @Test
    public void notificationWhilePlayingLeadsBackToThePage() throws Exception {
        Activity main = startApp();
        wifi();
        Activity detail = detail(main, "1001");
        BookReadListenActivity page = clickListen(detail);
        Notification shown = notification(page);
        // The notification's title is the book name and its text is the chapter title.
        assertEquals("青石镇旧事", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("第一章 雨落青石镇", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        shown.contentIntent.send();
        // The notification's target page is built from its started intent; it in turn opens the
        // listen page with the listen action type.
        Robolectric.buildActivity(NotificationToListenActivity.class, nextStarted(NotificationToListenActivity.class)).setup();
        Intent back = nextStarted(BookReadListenActivity.class);
        assertEquals(BookReadListenActivity.ACTION_TYPE_LISTEN, back.getIntExtra(BookReadListenActivity.KEY_ACTION_TYPE, -1));
        assertEquals("1001", ((Book) back.getSerializableExtra(BookReadListenActivity.KEY_BOOK)).getBookId());

        // the reader opened while it speaks: the tap leads to the reader
        detail.findViewById(R.id.read_book_layout).performClick();
        idle(1000);
        startNext(detail);
        assertEquals(4, state());
        // With the reader page open, the same notification now leads to the reader's notification
        // page.
        notification(page).contentIntent.send();
        nextStarted(NotificationToReadActivity.class);

        page.findViewById(R.id.play_pause_btn).performClick();
        idle(300);
        // Pausing removes the playback notification.
        assertNull(notification(page));
    }

    private static Notification notification(Activity page) {
        List<Notification> all = shadowOf((NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    @Test
    public void listeningOpenedFromTheShelfPlaysAtOnce() throws Exception {
        MainActivity_ main = startApp();
        wifi();
        Activity detail = detail(main, "1001");
        // Adds the book to the shelf first, so it can be opened from there later.
        detail.findViewById(R.id.add_shelf_layout).performClick();
        BookReadListenActivity page = clickListen(detail);
        // the sleep timer stops the player at the end of the chapter
        page.findViewById(R.id.btn_timer_layout).performClick();
        idle(300);
        chooseItem(ShadowDialog.getLatestDialog().findViewById(R.id.timer_list), "播完本章");
        // The end-of-chapter timer stops the player (state 1) within a minute.
        idleUntil(() -> state() == 1, 60000);
        assertEquals(1, state());

        BookShelfTest.openFromShelf(main, BookShelfTest.openShelfTab(main), "青石镇旧事");
        idle(2000);
        // Opening the book from the shelf after that stop starts speaking again.
        assertEquals(4, state());
    }

    @Test
    public void listeningSavesProgressAsListenType() throws Exception {
        BookReadListenActivity page = listen("1001");
        idleUntilChapter(2, 60000);
        // Speaks 5 s into chapter 2 so that the saved offset is above 0, then pauses so the
        // progress is stored.
        idle(5000);
        page.findViewById(R.id.play_pause_btn).performClick();
        idle(500);
        // Reads the stored current book synchronously with blockingFirst.
        IBookProgress progress = BookConfigStore.getInstance().loadCurrentBook().blockingFirst().getProgress();
        assertEquals("1001", progress.getBookId());
        assertEquals(Book.BOOK_READ_TYPE_TTS, progress.getReadType());
        assertEquals(2, progress.getLastReadChapterIndex());
        assertTrue(progress.getLastReadChapterOffset() > 0);
    }

    @Test
    public void epubBookSpeaksItsFirstChapter() throws Exception {
        BookReadListenActivity page = listen("1003");
        idleUntil(() -> state() == 4, 10000);
        idle(2000);
        PlayerService player = HMApp.getPlayer();
        assertTrue(player.getPlayQueue() instanceof TtsPlaybackSource);
        // Epub chapters count from 0 in TtsPlaybackSource, so the first chapter is index 0.
        assertEquals(0, ((TtsPlaybackSource) player.getPlayQueue()).getChapterIndex());
        assertTrue(lrcLine(page, 0), lrcLine(page, 0).contains("春·柳"));
        assertTrue(((SeekBar) page.findViewById(R.id.seekBar)).getProgress() > 0);
        assertFalse(highlight(page).isEmpty());

        // the trial file leaves out the paid third chapter: after the second one the purchase is offered
        idleUntil(() -> state() != 4 && state() != 3, 120000);
        // Pause cause 1 is the purchase offer; the buy page is then requested for book 1003.
        assertEquals(1, player.getPauseCause());
        idle(3000);
        assertEquals("1003", nextStarted(BuyActivity.class).getStringExtra("bookId"));
    }

    @Test
    public void quickPlayOnTheMainPageResumesTheLastBook() throws Exception {
        // The home activity is kept as a controller so it can be paused and resumed after the
        // listen page closes.
        ActivityController<MainActivity_> home = Robolectric.buildActivity(MainActivity_.class).setup();
        idle(12000);
        wifi();
        Activity detail = detail(home.get(), "1001");
        BookReadListenActivity page = clickListen(detail);
        idle(3000);
        page.findViewById(R.id.play_pause_btn).performClick();
        idle(300);
        assertEquals(5, state());
        // Both pages are closed and the home page resumed, so only the home page's quick-play
        // entry can restart playback.
        page.finish();
        detail.finish();
        home.pause().resume();
        idle(1000);

        // Finds the quick-read entry by its label text and clicks it.
        clickText(home.get().getWindow().getDecorView(), home.get().getString(R.string.c2_quick_read));
        idle(2000);
        // Quick play resumes speaking the paused book and opens its listen page for book 1001.
        assertEquals(4, state());
        Intent open = nextStarted(BookReadListenActivity.class);
        assertEquals("1001", ((Book) open.getSerializableExtra(BookReadListenActivity.KEY_BOOK)).getBookId());
    }

    @Test
    public void mobileNetworkAsksBeforePlaying() throws Exception {
        // No wifi() call here, so the listen tap raises the cellular prompt.
        Activity main = startApp();
        BookReadListenActivity page = clickListen(detail(main, "1001"));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Cancelling leaves the player silent, and because consent was not given, the play button
        // asks again.
        clickText(prompt.getWindow().getDecorView(), page.getString(R.string.c2_cellular_cancel));
        idle(1000);
        assertNotEquals(4, state());

        page.findViewById(R.id.play_pause_btn).performClick();
        idle(300);
        prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        clickText(prompt.getWindow().getDecorView(), page.getString(R.string.c2_cellular_cancel));
        idle(1000);
        assertNotEquals(4, state());

        // with the warning turned off in the settings, play starts without asking
        SettingActivity.start(main);
        Activity settings = Robolectric.buildActivity(SettingActivity.class, nextStarted(SettingActivity.class)).setup().get();
        // Turns off the cellular warning in the settings page.
        settings.findViewById(R.id.setting_cellular_warning).performClick();
        settings.finish();
        page.findViewById(R.id.play_pause_btn).performClick();
        idle(2000);
        // The latest dialog is still the old prompt, so no new prompt appeared and playback
        // started.
        assertEquals(prompt, ShadowDialog.getLatestDialog());
        assertEquals(4, state());
    }
}
