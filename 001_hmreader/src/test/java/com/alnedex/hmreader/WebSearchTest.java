/*
 * Drives the shelf's web-search screen end to end under Robolectric, where the WebView runs no
 * page and the test plays the page's part. Each test opens the screen from the home activity's
 * shelf, types an address and fires the WebView client's onPageFinished. It then calls the
 * JavaScript interface the app registered with html fetched from the test server, or with html
 * written inline. Assertions read button visibility, toasts, the shelf, saved reading progress and
 * private fields pulled out by reflection. The main field keeps one home activity per test, so the
 * screen can be finished and opened again.
 */
package com.alnedex.hmreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.SearchEngine;
import com.alnedex.hmreader.app.bean.WebBook;
import com.alnedex.hmreader.app.biz.book.domain.WebChapter;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadListenActivity;
import com.alnedex.hmreader.app.biz.book.search.presenter.WebSearchResultClient;
import com.alnedex.hmreader.app.biz.book.search.ui.WebSearchFragment;
import com.alnedex.hmreader.app.biz.common.ui.MainActivity_;
import com.alnedex.hmreader.app.biz.config.BookConfigStore;
import com.alnedex.hmreader.app.biz.config.ConfigPrefs;
import com.alnedex.hmreader.app.biz.shelf.ShelfManager;
import com.alnedex.hmreader.app.biz.shelf.domain.ShelfInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Web search (the shelf's "listen to a web page" entry): the engine's search address, the sample web site read by the
 * bundled rules (res/raw/rule_config), the generic reading of pages no rule covers, and the link history. The
 * WebView runs no page here, so each page's html is handed to the app's html bridge as the page's script would.
 */
public class WebSearchTest extends AppTestBase {

    /**
     * Every address in these tests is this value with a path appended that has no leading slash,
     * as in base() + "web/book/1001".
     */
    private static String base() {
        return HMTestApp.server.url();
    }

    /**
     * Null at the start of every test, because JUnit 4 makes a new instance per test method. Once
     * set, later openWebSearch calls reuse the same home activity, which the history and reopening
     * tests rely on.
     */
    private MainActivity_ main;

    /** From the app's start: the shelf's empty cell, then "listen to a web page" in its menu. */
    private BookReadListenActivity openWebSearch() throws Exception {
        if (main == null) {
            main = startApp();
        }
        tab(main, MainActivity_.HM_FRAG_SHELF).performClick();
        idle(500);
        GridView grid = main.findViewById(R.id.book_grid);
        // The last adapter position is taken because that is where the empty cell sits; with no
        // books the count is 1 and last is 0.
        int last = grid.getAdapter().getCount() - 1;
        grid.performItemClick(grid.getAdapter().getView(last, null, grid), last, last);
        idle(300);
        // The latest dialog is the menu the cell click just opened, found only after the idle
        // above has let it show.
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.menu_web_search).performClick();
        // In Robolectric the menu click only records the started intent; the screen and its views
        // exist only after startNext creates it from main.
        return startNext(main);
    }

    /** Types the address into the box and taps "前往". */
    private static void go(BookReadListenActivity act, String url) {
        ((EditText) act.findViewById(R.id.edit)).setText(url);
        act.findViewById(R.id.search).performClick();
        idle(500);
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null if there
     * is none. The visited-history test uses the null to show that a plain word opened no page.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The page finished loading: the app asks the page for its html and the page answers through the bridge. */
    private static void pageLoaded(BookReadListenActivity act, String html) throws Exception {
        WebView web = webView(act.getWindow().getDecorView());
        // Firing onPageFinished is what makes the app evaluate its script asking for the html; the
        // idle lets that script be posted before answer checks it.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        idle(200);
        answer(web, "HM_HtmlBridge", html);
        // The presenter is read from the fragment tagged "search"; it is the one that stores the
        // parsed page.
        WebSearchResultClient client = ReflectionHelpers.getField(act.getSupportFragmentManager().findFragmentByTag("search"), "webPresenter");
        // Waits until the stored page holds exactly this html, not just any page, so a second call
        // on the same address also waits for its own html.
        until(() -> client.getCurrentPage() != null && html.equals(client.getCurrentPage().mHtml));
    }

    private static void answer(WebView web, String bridge, String html) throws Exception {
        // Fails unless the app's last script calls onHtml on a window object of this exact name,
        // so the bridge name here and in the app must agree.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("window." + bridge + ".onHtml("));
        Object tool = shadowOf(web).getJavascriptInterface(bridge);
        // Calls onHtml(html, url) on the registered object by reflection, as the page's script
        // would, passing the WebView's current address as the page's url.
        tool.getClass().getMethod("onHtml", String.class, String.class).invoke(tool, html, web.getUrl());
    }

    private static WebChapter readerChapter(BookReadListenActivity act) {
        // The chapter field is filled only after reader mode has parsed the page, so it is polled
        // until non-null.
        until(() -> ReflectionHelpers.getField(act, "chapter") != null);
        return ReflectionHelpers.getField(act, "chapter");
    }

    /**
     * Reads the page over real HTTP from the test server as UTF-8, so the html handed to the
     * bridge is what the WebView would have loaded.
     */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static boolean shown(BookReadListenActivity act, int id) {
        // Only VISIBLE counts, so a view that is INVISIBLE or GONE is reported as not shown.
        return act.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String urlBar(BookReadListenActivity act) {
        // Reads R.id.edit_url, the bar shown over the page, which is a different view from
        // R.id.edit where go types the address.
        return ((TextView) act.findViewById(R.id.edit_url)).getText().toString();
    }

    @Test
    public void aBookPageOfTheSampleSiteIsAddedToTheShelf() throws Exception {
        BookReadListenActivity act = openWebSearch();
        String url = base() + "web/book/1001";
        go(act, url);
        assertEquals(url, webView(act.getWindow().getDecorView()).getUrl());
        pageLoaded(act, fetch(url));
        // A book's catalog page offers adding to the shelf but not reader mode.
        assertTrue(shown(act, R.id.add_to_shelf));
        assertFalse(shown(act, R.id.reader_mode));

        act.findViewById(R.id.add_to_shelf).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("加入书架成功", ShadowToast.getTextOfLatestToast());
        WebBook book = null;
        // Keeps the last WebBook among the first 100 shelf entries; if there is none, book stays
        // null and the next assertion fails.
        for (IBook b : ShelfManager.getInstance().getBooks(100).blockingFirst().data) {
            book = b instanceof WebBook ? (WebBook) b : book;
        }
        assertNotNull(book);
        assertEquals("webbook_1001_1001", book.getBookId());
        assertEquals("青石镇旧事", book.getName());
        // The cover is expected as an absolute address on the test server.
        assertEquals(base() + "files/covers/1001.png", book.cover);
        assertEquals(url, book.getCatalogUrl());
    }

    @Test
    public void aChapterPageOpensInReaderMode() throws Exception {
        BookReadListenActivity act = openWebSearch();
        String url = base() + "web/book/1001/1.html";
        go(act, url);
        pageLoaded(act, fetch(url));
        assertTrue(shown(act, R.id.reader_mode));

        act.findViewById(R.id.reader_mode).performClick();
        WebChapter chapter = readerChapter(act);
        WebBook book = ReflectionHelpers.getField(act, "book");
        assertEquals("webbook_1001_1001", chapter.getBookId());
        assertEquals("青石镇旧事", book.getName());
        assertEquals(base() + "web/book/1001", book.getCatalogUrl());
        assertEquals("第一章 雨落青石镇", chapter.getChapterInfo().getName());
        // The expected text comes from the test classpath under /backend/data and is trimmed, so
        // the parsed chapter must equal it exactly.
        assertEquals(text("chapters/1001/101.txt"), chapter.getContent());
        // The first chapter has no previous link, so the previous address is null, while the next
        // one is absolute.
        assertNull(chapter.getChapterInfo().getPreChapterUrl());
        assertEquals(base() + "web/book/1001/2.html", chapter.getChapterInfo().getNextChapterUrl());
        assertNotNull(act.getSupportFragmentManager().findFragmentByTag("read"));
    }

    private static String text(String path) throws Exception {
        // A path missing from the classpath gives a null stream, and readAllBytes then throws a
        // NullPointerException.
        try (InputStream in = WebSearchTest.class.getResourceAsStream("/backend/data/" + path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    @Test
    public void aWebBookOnTheShelfReopensAtItsPageAndKeepsThePlaceRead() throws Exception {
        BookReadListenActivity act = openWebSearch();
        // Pausing the home activity here and resuming it below makes the shelf come back as if the
        // user had returned from the screen.
        getInstrumentation().callActivityOnPause(main);
        String url = base() + "web/book/1001";
        go(act, url);
        pageLoaded(act, fetch(url));
        act.findViewById(R.id.add_to_shelf).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        act.finish();
        getInstrumentation().callActivityOnResume(main);
        idle(500);

        // Each loop test takes one queued intent, so the loop drains everything the home activity
        // started on resuming before the shelf click is checked.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the home screen's permission request on its return
        }
        GridView grid = main.findViewById(R.id.book_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            // Empty cells give a null item and are skipped; only the cell holding the web book is
            // clicked.
            if (item != null && ((ShelfInfo) item).book instanceof WebBook) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            }
        }
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        act = startNext(main);
        WebView web = webView(act.getWindow().getDecorView());
        assertEquals(url, web.getUrl());
        // the reader follows a link to the next chapter
        String chapter = base() + "web/book/1001/2.html";
        // Loading the next chapter directly stands in for the reader tapping its link.
        web.loadUrl(chapter);
        pageLoaded(act, fetch(chapter));
        // Progress is saved off the click, so the test polls until the current book's saved
        // address is the chapter's.
        until(() -> chapter.equals(BookConfigStore.getInstance().loadCurrentBook().blockingFirst().getProgress().getUrl()));
        IBook current = BookConfigStore.getInstance().loadCurrentBook().blockingFirst();
        assertEquals("webbook_1001_1001", current.getBookId());
        assertEquals(chapter, current.getProgress().getUrl());
    }

    @Test
    public void brokenDownloadedRulesGiveWayToTheBundledOnes() throws Exception {
        // the rules the server names are downloaded at start; here the saved answer is broken
        String rules = base() + "files/config/rule_config.json";
        main = startApp();
        // Waits until the preferences record the server's rules address, which means the download
        // has happened. Only after that can the saved copy be overwritten without being replaced
        // again.
        until(() -> ConfigPrefs.isSearchRuleUrl(rules));
        // Stores html in place of JSON, so the chapter below can be read only through the bundled
        // rules.
        ConfigPrefs.saveWebSearchRuleConfig(rules, "<html>502 Bad Gateway</html>");
        BookReadListenActivity act = openWebSearch();
        String url = base() + "web/book/1001/3.html";
        go(act, url);
        pageLoaded(act, fetch(url));
        act.findViewById(R.id.reader_mode).performClick();
        WebChapter chapter = readerChapter(act);
        assertEquals("webbook_1001_1001", chapter.getBookId());
        // The id "3" matches the page 3.html that was opened.
        assertEquals("3", chapter.getChapterInfo().thirdChapterId);
    }

    @Test
    public void aPageNoRuleKnowsIsReadByTheFallback() throws Exception {
        BookReadListenActivity act = openWebSearch();
        String url = base() + "novel/7.html";
        go(act, url);
        // One short paragraph is too little text for the fallback to offer reader mode.
        pageLoaded(act, "<html><head><title>第七回 夜雨</title></head><body><p>短短一句。</p></body></html>");
        assertFalse(shown(act, R.id.reader_mode));

        StringBuilder body = new StringBuilder();
        // Six long paragraphs give the page enough text for the fallback to treat it as a chapter.
        for (int i = 1; i <= 6; i++) {
            body.append("<p>第").append(i).append("段：夜雨敲窗，灯下的人翻开旧书，一页页读到天明，窗外的河水涨了又落，远处的钟声响了三遍。</p>");
        }
        String html = "<html><head><title>第七回 夜雨</title></head><body><div class=\"nav\"><a href=\"6.html\">上一章</a>"
                + "<a href=\"index.html\">目录</a><a href=\"8.html\">下一章</a></div><div class=\"text\">" + body + "</div></body></html>";
        pageLoaded(act, html);
        assertTrue(shown(act, R.id.reader_mode));
        assertTrue(shown(act, R.id.add_to_shelf));

        // without a site rule the html is asked for again before reader mode opens
        act.findViewById(R.id.reader_mode).performClick();
        idle(200);
        // Answers the second request through its own bridge name, HM_HtmlBridge2, which the
        // reader-mode click makes the app ask for.
        answer(webView(act.getWindow().getDecorView()), "HM_HtmlBridge2", html);
        WebChapter chapter = readerChapter(act);
        WebBook book = ReflectionHelpers.getField(act, "book");
        // Without a site rule the book id is "webbook_" followed by the full page address.
        assertEquals("webbook_" + url, book.getBookId());
        // The relative links are resolved against novel/: the 目录 link "index.html" gives the
        // catalog, and 6.html and 8.html give the previous and next chapters.
        assertEquals(base() + "novel/index.html", book.getCatalogUrl());
        assertEquals("第七回 夜雨", chapter.getChapterInfo().getName());
        assertTrue(chapter.getContent().startsWith("第1段：夜雨敲窗"));
        // Each of the six paragraphs becomes one line of content.
        assertEquals(6, chapter.getContent().split("\n").length);
        assertEquals(base() + "novel/6.html", chapter.getChapterInfo().getPreChapterUrl());
        assertEquals(base() + "novel/8.html", chapter.getChapterInfo().getNextChapterUrl());
    }

    @Test
    public void theEnginesSearchAddressShowsItsKeyword() throws Exception {
        BookReadListenActivity act = openWebSearch();
        List<SearchEngine> engines = ReflectionHelpers.getField(act.getSupportFragmentManager().findFragmentByTag("search"), "searchEngines");
        SearchEngine engine = engines.get(0);
        String url = engine.build("剑歌", WebSearchFragment.getSearchKeywords());
        // The keyword appears in the query percent-encoded as UTF-8.
        assertEquals(base() + "web/search?q=%E5%89%91%E6%AD%8C", url);

        go(act, url);
        assertEquals("剑歌", urlBar(act));
        // an engine's result page is neither a book nor readable, however long its text
        pageLoaded(act, fetch(url).replace("</ul>", "<p>" + new String(new char[300]).replace('\0', '字') + "</p></ul>"));
        assertFalse(shown(act, R.id.add_to_shelf));
        assertFalse(shown(act, R.id.reader_mode));

        // the configured keyword endings ("小说") are cut off
        act.findViewById(R.id.edit_url).performClick();
        go(act, base() + "web/search?q=" + android.net.Uri.encode("剑歌小说"));
        assertEquals("剑歌", urlBar(act));

        // an address of another host shows as it is
        String other = base().replace("127.0.0.1", "127.0.0.2") + "web/search?q=x";
        act.findViewById(R.id.edit_url).performClick();
        go(act, other);
        assertEquals(other, urlBar(act));
    }

    @Test
    public void aPageThatFailsToLoadShowsTheErrorViewWhichLoadsItAgain() throws Exception {
        BookReadListenActivity act = openWebSearch();
        go(act, base() + "web/book/1001/4.html");
        WebView web = webView(act.getWindow().getDecorView());
        // the WebView cannot reach the site
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", web.getUrl());
        // The error is raised before the finish callback, as a WebView reports a failed load, so
        // the app sees both in that order.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        idle(200);
        assertTrue(shown(act, R.id.error));
        assertFalse(shown(act, R.id.web_search_result_refresh));

        act.findViewById(R.id.error).performClick();
        idle(200);
        // Tapping the error view reloads once and swaps it for the refresh view.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertFalse(shown(act, R.id.error));
        assertTrue(shown(act, R.id.web_search_result_refresh));
    }

    private static List<String> rows(ListView history) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < history.getAdapter().getCount(); i++) {
            // Each row is built fresh through getView, so the list reflects the adapter's current
            // data, including its final "清空输入历史" row.
            rows.add(((TextView) history.getAdapter().getView(i, null, history).findViewById(R.id.history_text)).getText().toString());
        }
        return rows;
    }

    @Test
    public void visitedAddressesAreListedAndCleared() throws Exception {
        BookReadListenActivity act = openWebSearch();
        ListView history = act.findViewById(R.id.web_search_history);
        assertEquals(0, history.getAdapter().getCount());
        // A plain word is not loaded; it is also not recorded, since the history below holds only
        // the two addresses.
        go(act, "剑歌");
        assertNull("a word is not an address: nothing opens", webView(act.getWindow().getDecorView()));
        go(act, base() + "web/book/1001");
        act.findViewById(R.id.edit_url).performClick();
        go(act, base() + "web/book/1002");
        act.finish();

        // Reopening the screen shows the stored history with the newest address first.
        act = openWebSearch();
        history = act.findViewById(R.id.web_search_history);
        assertEquals(Arrays.asList(base() + "web/book/1002", base() + "web/book/1001", "清空输入历史"), rows(history));
        history.getAdapter().getView(0, null, history).findViewById(R.id.history_delete).performClick();
        assertEquals(Arrays.asList(base() + "web/book/1001", "清空输入历史"), rows(history));
        // A null view is enough, since the list reacts to the position; position 0 is now the 1001
        // address.
        history.performItemClick(null, 0, 0);
        idle(500);
        assertEquals(base() + "web/book/1001", webView(act.getWindow().getDecorView()).getUrl());

        act.findViewById(R.id.edit_url).performClick();
        // After the deletion only one address remains, so position 1 is the clear row, which opens
        // a confirmation dialog.
        history.performItemClick(null, 1, 1);
        ArrayList<View> buttons = new ArrayList<>();
        // findViewsWithText matches any text containing the word, ignoring case, so the loop below
        // clicks only a button whose whole text is 删除.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(buttons, "删除", View.FIND_VIEWS_WITH_TEXT);
        for (View button : buttons) {
            if ("删除".contentEquals(((TextView) button).getText())) {
                button.performClick();
            }
        }
        assertEquals("已经清除数据", ShadowToast.getTextOfLatestToast());
        assertEquals(0, history.getAdapter().getCount());
        act.finish();
        // A freshly opened screen is empty too, so the clear reached the stored history and not
        // only this list.
        assertEquals(0, ((ListView) openWebSearch().findViewById(R.id.web_search_history)).getAdapter().getCount());
    }
}
