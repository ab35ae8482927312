/*
 * Robolectric tests that walk the store flow through the real screens against the local test
 * backend: the store tab's channel tabs and web page, book links handed to the web view client,
 * the book detail, the text catalogue with its chapter and bookmark pages, the reader's bookmark
 * menu and the audio catalogue of a web book. The helpers chain screens by draining the
 * started-activity queue in openNext and building the screen it asks for, so each step relies on
 * the one before having started a screen. The detail field lets a test reopen the catalogue after
 * using the reader. Some tests stop or restart the server partway through to reach the failure
 * paths.
 */
package com.alnedex.hmreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnedex.hmreader.app.bean.Bookmark;
import com.alnedex.hmreader.app.bean.WebBook;
import com.alnedex.hmreader.app.biz.book.catalog.bookmark.data.BookmarkManager;
import com.alnedex.hmreader.app.biz.book.catalog.bookmark.repository.BookmarkRepository;
import com.alnedex.hmreader.app.biz.book.catalog.ui.AudioCatalogActivity;
import com.alnedex.hmreader.app.biz.book.catalog.ui.TextCatalogAndBookmarkActivity_;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.CatalogRepository;
import com.alnedex.hmreader.app.biz.book.detail.ui.BookDetailActivity_;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadFragment;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadListenActivity;
import com.alnedex.hmreader.app.biz.book.store.ui.StoreFragment;
import com.alnedex.hmreader.app.biz.common.ui.HMWebViewActivity;
import com.alnedex.hmreader.app.biz.common.ui.MainActivity_;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import backend.BackendServer;

/** The store tab, its web pages' book links, the catalogue of a store book and its bookmarks. */
public class BookStoreTest extends AppTestBase {

    /** Opens the screen the app asked for last (permission requests skipped; the queue gives the latest first). */
    static Activity openNext() throws Exception {
        Intent intent = null;
        // Drains the whole queue and keeps the first intent with an explicit component; intents
        // without one are passed over, and nothing is left behind for the next call to pick up.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            intent = intent == null && i.getComponent() != null ? i : intent;
        }
        assertNotNull("no screen was started", intent);
        @SuppressWarnings("unchecked")
        Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        // The intent goes into the build so the screen sees its extras; setup runs it through
        // create, start and resume, and the idle lets its loads finish before the caller reads its
        // views.
        Activity next = Robolectric.buildActivity(cls, intent).setup().get();
        idle(3000);
        return next;
    }

    /**
     * Searches the main screen's fragments for the store tab and fails the test rather than
     * returning null, so callers can chain getView() directly.
     */
    static StoreFragment store(MainActivity_ main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof StoreFragment) {
                return (StoreFragment) f;
            }
        }
        throw new AssertionError("no store tab");
    }

    /**
     * Detail screen of book 1002, kept by openCatalogOf1002 so the bookmark tests can tap its
     * chapter entry again and get a fresh catalogue after using the reader.
     */
    private Activity detail;

    /** Starts the app and follows the store page's link to the book's detail. */
    static Activity openDetail(String bookId) throws Exception {
        return openDetail(startApp(), bookId);
    }

    static Activity openDetail(MainActivity_ main, String bookId) throws Exception {
        WebView web = store(main).getView().findViewById(R.id.store_web);
        // The link is handed straight to the store web view's client, as a tap on the page would
        // be, and openNext builds the screen the app starts in reply.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "hmreader://book?bookId=" + bookId);
        return openNext();
    }

    /** Opens the catalogue of book 1002 from its detail. */
    Activity openCatalogOf1002() throws Exception {
        detail = openDetail("1002");
        // Tapping the chapter entry of the detail starts the catalogue, which openNext then
        // builds.
        detail.findViewById(R.id.text_chapter_layout).performClick();
        return openNext();
    }

    /**
     * Gives the string form of each item in the ListView under the given pager child (0 holds the
     * chapters and 1 the bookmarks in these tests); an adapter that is not set yet gives an empty
     * list instead of a failure.
     */
    static List<String> entries(Activity catalog, int page) {
        ViewPager pager = catalog.findViewById(R.id.catalog_pager);
        ListView list = pager.getChildAt(page).findViewById(R.id.list);
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return out;
    }

    static void tapEntry(Activity catalog, int page, int position) {
        ViewPager pager = catalog.findViewById(R.id.catalog_pager);
        // The click goes through the shadow at the given list position, and the 2 s idle lets the
        // screen it starts be queued before openNext runs.
        shadowOf((ListView) pager.getChildAt(page).findViewById(R.id.list)).performItemClick(position);
        idle(2000);
    }

    /** Draws the reader as the screen would, which makes its page load its chapter. */
    static BookReadFragment showReader(Activity reader) {
        View decor = reader.getWindow().getDecorView();
        // Two draws, each followed by 3 s of idling, so work posted by the first draw has run and
        // been drawn before the fragment is looked up; the bitmap takes the decor's laid-out size.
        for (int i = 0; i < 2; i++) {
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            idle(3000);
        }
        // Fails instead of returning null when no reader fragment is attached.
        for (Fragment f : ((FragmentActivity) reader).getSupportFragmentManager().getFragments()) {
            if (f instanceof BookReadFragment) {
                return (BookReadFragment) f;
            }
        }
        throw new AssertionError("no reader page");
    }

    /** Opens the reader's "more" menu (its menu shown) and gives its bookmark entry. */
    static TextView bookmarkEntryOfMoreMenu(Activity reader) {
        // The more button is clicked and the menu gets 500 ms to be added before it is looked up
        // among the fragments.
        reader.findViewById(R.id.btn_more).performClick();
        idle(500);
        DialogFragment menu = (DialogFragment) ((FragmentActivity) reader).getSupportFragmentManager().findFragmentByTag("");
        return menu.getView().findViewById(R.id.more_bookmark);
    }

    /** A fresh process: no broadcast receivers and no bookmark store left from the tests before. */
    @Before
    public void freshProcess() throws Exception {
        // Both static fields are cleared; the repository is closed first, while the reference is
        // still held, and the broadcast manager is simply dropped.
        for (Field f : new Field[]{LocalBroadcastManager.class.getDeclaredField("mInstance"),
                BookmarkRepository.class.getDeclaredField("instance")}) {
            f.setAccessible(true);
            // Only the repository field holds something closable; the broadcast manager field
            // never passes this check.
            if (f.get(null) instanceof BookmarkRepository) {
                ((BookmarkRepository) f.get(null)).close();
            }
            f.set(null, null);
        }
    }

    @Test
    public void storeTabShowsChannelsAndLoadsTheChosenChannelsPage() throws Exception {
        MainActivity_ main = startApp();
        View view = store(main).getView();
        ViewGroup tabs = view.findViewById(R.id.channel_tabs);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            names.add(((TextView) tabs.getChildAt(i)).getText().toString());
        }
        // Both the names and their order are checked.
        assertEquals("[精选, 男生, 女生, 出版]", names.toString());
        WebView web = view.findViewById(R.id.store_web);
        // With no tab clicked, the first channel's page is the one loaded.
        assertEquals(HMTestApp.server.url() + "pages/store/home.html", shadowOf(web).getLastLoadedUrl());

        // Child 2 is the third tab; its page replaces the loaded URL, and it alone is marked
        // selected.
        tabs.getChildAt(2).performClick();
        assertEquals(HMTestApp.server.url() + "pages/store/female.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(tabs.getChildAt(2).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());
    }

    /** The page the web view shows, as the server gives it. */
    static String pageOf(WebView web) throws Exception {
        // Fetches the last loaded URL again over the network, so the text is what the server
        // returns, not what the web view shows.
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // stream as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Taps the link to the book in the page the web view shows, as the web view hands it on. */
    static void tapBookLink(WebView web, String bookId) throws Exception {
        String page = pageOf(web);
        // The link must be in the page; if it is not, the whole page becomes the failure message.
        int at = page.indexOf("hmreader://book?bookId=" + bookId);
        assertTrue(page, at >= 0);
        // The link runs up to the closing quote of its attribute; the client must return true,
        // taking over the link rather than letting the web view load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.substring(at, page.indexOf("\"", at))));
    }

    @Test
    public void storeChannelsThatFailToLoadOfferARetry() throws Exception {
        // The port is kept so the restarted server is found at the address the app already uses.
        int port = HMTestApp.server.port();
        // The server is down before the app starts, so the first channel request fails and the
        // retry text shows.
        HMTestApp.server.stop();
        MainActivity_ main = startApp();
        TextView state = store(main).getView().findViewById(R.id.store_state);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals("网络不给力，点击重试", state.getText().toString());

        // Restarted on the same port; the retry click must then load all four channels and hide
        // the state text.
        HMTestApp.server = BackendServer.start(port);
        state.performClick();
        idle(2000);
        assertEquals(View.GONE, state.getVisibility());
        assertEquals(4, ((ViewGroup) store(main).getView().findViewById(R.id.channel_tabs)).getChildCount());
    }

    @Test
    public void aBookLinkOfTheStorePageOpensThatBooksDetail() throws Exception {
        MainActivity_ main = startApp();
        ViewGroup tabs = store(main).getView().findViewById(R.id.channel_tabs);
        // The second channel's page is the one whose book link is followed.
        tabs.getChildAt(1).performClick();
        tapBookLink((WebView) store(main).getView().findViewById(R.id.store_web), "1002");

        Activity detail = openNext();
        assertTrue(detail instanceof BookDetailActivity_);
        assertEquals("云海剑歌", ((TextView) detail.findViewById(R.id.book_name)).getText().toString());
        String description = ((TextView) detail.findViewById(R.id.book_description)).getText().toString();
        assertTrue(description, description.contains("少年林澈跪雪三日"));
    }

    @Test
    public void catalogueListsTheChaptersMarksThePaidOnesAndOpensTheReaderAtTheTappedOne() throws Exception {
        Activity catalog = openCatalogOf1002();
        assertTrue(catalog instanceof TextCatalogAndBookmarkActivity_);
        // Page 0 lists all five chapters; the paid ones carry a marker in their entry text.
        assertEquals("[第一章 山门初雪, 第二章 断桥试剑, 第三章 云海客栈 [付费], 第四章 夜渡寒江 [付费], 第五章 剑鸣 [付费]]",
                entries(catalog, 0).toString());

        // List position 1 is the second chapter; the reader's chapterIndex counts from 1, so the
        // check below expects 2, and the catalogue finishes itself after the tap.
        tapEntry(catalog, 0, 1);
        assertTrue(catalog.isFinishing());
        BookReadFragment reader = showReader(openNext());
        assertEquals(2, reader.getBookInfo().chapterIndex);
        assertEquals("第二章 断桥试剑", reader.getBookInfo().mChapter.getChapterInfo().getName());
    }

    @Test
    public void aBookmarkMadeInTheReaderIsListedInTheCatalogueUntilItIsDeleted() throws Exception {
        // Position 0 opens the reader at the first chapter.
        tapEntry(openCatalogOf1002(), 0, 0);
        Activity readerScreen = openNext();
        BookReadFragment reader = showReader(readerScreen);
        // The reader's menu must be showing before its more button is clicked.
        reader.toggleMenu();
        TextView entry = bookmarkEntryOfMoreMenu(readerScreen);
        assertEquals("添加书签", entry.getText().toString());
        entry.performClick();
        idle(1000);

        // Reopens the catalogue from the detail kept in the field; page 1 is the bookmark list,
        // and each entry begins with the chapter name and a line break.
        detail.findViewById(R.id.text_chapter_layout).performClick();
        Activity catalog = openNext();
        List<String> marks = entries(catalog, 1);
        assertEquals(1, marks.size());
        assertTrue(marks.get(0), marks.get(0).startsWith("第一章 山门初雪\n"));

        // the same page now offers to delete it
        TextView delete = bookmarkEntryOfMoreMenu(readerScreen);
        assertEquals("删除书签", delete.getText().toString());
        delete.performClick();
        idle(1000);
        // A fresh catalogue is opened to see the deletion: the bookmark page is now empty.
        detail.findViewById(R.id.text_chapter_layout).performClick();
        assertEquals(0, entries(openNext(), 1).size());
    }

    @Test
    public void deletingThePagesBookmarkKeepsTheOneWhereTheNextPageStarts() throws Exception {
        tapEntry(openCatalogOf1002(), 0, 0);
        Activity readerScreen = openNext();
        BookReadFragment reader = showReader(readerScreen);
        // A bookmark at pageEnd, the offset where the next page starts, is added straight through
        // the manager; the page's own bookmark is then added and deleted through the menu.
        Bookmark next = new Bookmark();
        next.setBookId("1002");
        next.setChapterIndex(1);
        next.setChapterName("第一章 山门初雪");
        next.setOffset(reader.getBookInfo().pageEnd);
        BookmarkManager.getInstance().addBookmark(next);
        reader.toggleMenu();
        bookmarkEntryOfMoreMenu(readerScreen).performClick();
        idle(1000);
        bookmarkEntryOfMoreMenu(readerScreen).performClick(); // now "删除书签"
        idle(1000);

        detail.findViewById(R.id.text_chapter_layout).performClick();
        // Only the manager's bookmark is left, so deleting the page's mark does not take the one
        // at its end offset with it.
        assertEquals("[第一章 山门初雪\n]", entries(openNext(), 1).toString());
    }

    @Test
    public void aBookLinkOfATagPageOpensThatBooksDetail() throws Exception {
        // Child 0 of the label layout is the book's first tag; its page opens in the generic web
        // view screen, titled with the tag.
        Activity detail = openDetail("1002");
        ((ViewGroup) detail.findViewById(R.id.book_label_layout)).getChildAt(0).performClick();
        Activity tagPage = openNext();
        assertTrue(tagPage instanceof HMWebViewActivity);
        assertEquals("武侠", ((TextView) tagPage.findViewById(R.id.title)).getText().toString());
        tapBookLink((WebView) tagPage.findViewById(R.id.web_view), "1002");
        Activity next = openNext();
        assertTrue(next instanceof BookDetailActivity_);
        // The detail is opened with the book id passed as the bookId extra.
        assertEquals("1002", next.getIntent().getStringExtra("bookId"));
    }

    @Test
    public void theListeningCatalogueOfAWebBookListensFromTheChapterPicked() throws Exception {
        MainActivity_ main = startApp();
        // A web book whose catalogue is a page on the test server.
        WebBook book = new WebBook("web-1001", "青石镇旧事");
        book.catalogUrl = HMTestApp.server.url() + "web/book/1001";
        AudioCatalogActivity.start(main, book, null);
        Activity catalog = openNext();
        WebView web = catalog.findViewById(R.id.catalog_web);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The catalogue URL is loaded exactly as given.
        assertEquals(book.catalogUrl, shadowOf(web).getLastLoadedUrl());

        String chapter = HMTestApp.server.url() + "web/book/1001/3.html";
        // A chapter link under the catalogue URL is taken over by the client (true); the catalogue
        // then finishes and starts the listen screen with that URL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, chapter));
        idle(2000);
        assertTrue(catalog.isFinishing());
        // The next started intent is read directly, because the listen screen itself is not built.
        Intent listen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BookReadListenActivity.class.getName(), listen.getComponent().getClassName());
        assertEquals(BookReadListenActivity.ACTION_TYPE_LISTEN, listen.getIntExtra(BookReadListenActivity.KEY_ACTION_TYPE, 0));
        assertEquals(chapter, listen.getStringExtra(BookReadListenActivity.KEY_URL));
    }

    @Test
    public void aFailedCatalogueRequestSaysSo() throws Exception {
        // The detail is opened while the server is up, so only the catalogue request fails.
        Activity detail = openDetail("1001");
        HMTestApp.server.stop();
        // Cached chapters would let the catalogue show without a request, so the cache is cleared
        // first.
        CatalogRepository.clearCache();
        detail.findViewById(R.id.text_chapter_layout).performClick();
        Activity catalog = openNext();
        ViewPager pager = catalog.findViewById(R.id.catalog_pager);
        TextView state = pager.getChildAt(0).findViewById(R.id.empty_text);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals("目录加载失败", state.getText().toString());
        // The chapter list stays empty while the failure text shows.
        assertEquals(0, entries(catalog, 0).size());
    }
}
