/*
 * Drives the search screen end to end under Robolectric against the test backend, reaching it each
 * time through the shelf tab of the main activity. The helpers form a chain: search types the
 * keyword, fires the keyboard's search action and then blocks in answered until a result list, the
 * empty view or the error view is on screen, so no assertion reads a list mid-request. The screen
 * is read back as text by building each adapter row or flow child and pulling out one TextView.
 * The main activity is kept in a field so repeated openSearch calls in one test go back through
 * the same home screen. Some tests reshape the store by stopping the server or editing its book
 * map through reflection.
 */
package com.alnedex.hmreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.biz.book.search.ui.SearchActivity_;
import com.alnedex.hmreader.app.biz.common.ui.MainActivity_;
import com.alnedex.hmreader.app.biz.shelf.ShelfManager;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/** The search screen: hot keys, suggestions, store results, history and the shelf matches. */
public class SearchTest extends AppTestBase {

    /**
     * Set lazily by openSearch, or directly by a test that must fill the shelf first; null means
     * the app has not been started yet in this test.
     */
    private MainActivity_ main;

    /** From the app's start: the shelf tab, then its search box. */
    private SearchActivity_ openSearch() throws Exception {
        // Reusing main means a second openSearch in the same test opens a new search screen from
        // the same home screen, which is how the history tests see what an earlier session stored.
        if (main == null) {
            main = startApp();
        }
        tab(main, MainActivity_.HM_FRAG_SHELF).performClick();
        // The pause lets the tab switch settle before btn_search is looked up on main.
        idle(500);
        main.findViewById(R.id.btn_search).performClick();
        return startNext(main);
    }

    private static void type(SearchActivity_ search, String text) {
        ((EditText) search.findViewById(R.id.search_edit)).setText(text);
        // The idle after setText gives the text-change reactions (the suggestion list and the
        // shelf matches) time to run before the caller looks at them.
        idle(300);
    }

    /** Types the keyword and presses the keyboard's search key. */
    private static void search(SearchActivity_ search, String text) {
        type(search, text);
        ((EditText) search.findViewById(R.id.search_edit)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        answered(search);
    }

    /** Waits for the store's answer: the results, the empty text or the error view. */
    private static void answered(SearchActivity_ search) {
        // The list view is checked first because it may not exist until a search has run;
        // accepting any of the three outcomes means a failed request ends the wait as well as a
        // successful one.
        until(() -> search.findViewById(R.id.list_view) != null && (adapter(search.findViewById(R.id.list_view)) != null
                || shown(search, R.id.empty_view) || search.findViewById(R.id.state_view).isShown()));
    }

    private static Adapter adapter(ListView list) {
        Adapter a = list.getAdapter();
        // A list with header or footer views wraps its adapter in a HeaderViewListAdapter whose
        // count includes those extra rows, so unwrapping gives the count and rows of the data
        // alone.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** The rows of a list as shown: the text of the given view of each row. */
    private static List<String> rows(ListView list, int textId) {
        List<String> out = new ArrayList<>();
        Adapter a = adapter(list);
        // A null adapter gives an empty list instead of failing, which is how a search with no
        // hits compares equal to an empty ArrayList.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            // Each row is built fresh with no recycled view, so rows scrolled off screen are read
            // too; rows without the given text view are skipped.
            TextView text = a.getView(i, null, list).findViewById(textId);
            if (text != null) {
                out.add(text.getText().toString());
            }
        }
        return out;
    }

    private static List<String> results(SearchActivity_ search) {
        return rows(search.findViewById(R.id.list_view), R.id.book_name);
    }

    private static List<String> historyTags(SearchActivity_ search) {
        ViewGroup flow = search.findViewById(R.id.history_key_content_layout);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < flow.getChildCount(); i++) {
            // Every child of the history flow is cast to TextView, so any other child type would
            // throw ClassCastException here.
            out.add(((TextView) flow.getChildAt(i)).getText().toString());
        }
        return out;
    }

    private static boolean shown(SearchActivity_ search, int id) {
        return search.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void entryShowsTheServersHotKeysAndATappedOneSearches() throws Exception {
        SearchActivity_ search = openSearch();
        // The hot keys come from the server, so the layout is awaited before the hint and the grid
        // are read.
        until(() -> shown(search, R.id.hot_key_layout));
        assertEquals("搜索书名、作者", ((EditText) search.findViewById(R.id.search_edit)).getHint().toString());
        android.widget.GridView grid = search.findViewById(R.id.hot_key_content_layout);
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            keys.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.hot_key_name)).getText().toString());
        }
        assertEquals(Arrays.asList("云海剑歌", "星河夜读", "武侠", "散文"), keys);

        // Position 2 is the third hot key, "武侠", which the asserts below expect in the edit box
        // and as the search whose only hit is "云海剑歌".
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        answered(search);
        assertEquals("武侠", ((EditText) search.findViewById(R.id.search_edit)).getText().toString());
        assertFalse(shown(search, R.id.hot_key_layout));
        assertEquals(Arrays.asList("云海剑歌"), results(search));
    }

    @Test
    public void typingShowsSuggestionsAndTappingOneSearchesIt() throws Exception {
        SearchActivity_ search = openSearch();
        type(search, "苏");
        ListView suggestions = search.findViewById(R.id.search_suggest_list);
        // One typed character is enough for the suggestion list to appear; the visible author tag
        // on the row marks "苏念" as an author match.
        until(suggestions::isShown);
        assertEquals(Arrays.asList("苏念"), rows(suggestions, R.id.key_word));
        View row = adapter(suggestions).getView(0, null, suggestions);
        assertEquals(View.VISIBLE, row.findViewById(R.id.tag_author).getVisibility());

        // Tapping the row's layout hides the suggestions and runs a full search with the suggested
        // word.
        row.findViewById(R.id.layout).performClick();
        answered(search);
        assertFalse(suggestions.isShown());
        assertEquals("苏念", ((EditText) search.findViewById(R.id.search_edit)).getText().toString());
        assertEquals(Arrays.asList("江南草木记"), results(search));
    }

    @Test
    public void searchListsTheStoresMatchingBooksAndNoneForAnUnknownWord() throws Exception {
        SearchActivity_ search = openSearch();
        search(search, "剑歌");
        assertEquals(Arrays.asList("云海剑歌"), results(search));
        assertEquals(Arrays.asList("沈孤舟"), rows(search.findViewById(R.id.list_view), R.id.book_author));

        // A second search on the same screen replaces the results; with no hits the empty view is
        // shown, the refresh layout hidden and no rows are read.
        search(search, "无此书名");
        assertTrue(shown(search, R.id.empty_view));
        assertFalse(shown(search, R.id.refresh_layout));
        assertEquals(new ArrayList<String>(), results(search));
    }

    @Test
    public void aResultOpensTheBookDetailWhoseAuthorIsSearched() throws Exception {
        SearchActivity_ search = openSearch();
        search(search, "星河夜读");
        ListView list = search.findViewById(R.id.list_view);
        adapter(list).getView(0, null, list).performClick();
        // peekNextStartedActivity reads the intent without consuming it, so startNext can still
        // start the detail screen from it.
        Intent intent = shadowOf(search).peekNextStartedActivity();
        assertEquals("1004", intent.getStringExtra("bookId"));
        assertEquals("3", intent.getStringExtra("log.book_src_type"));

        Activity detail = startNext(search);
        TextView author = detail.findViewById(R.id.book_author);
        // The author's name fills in asynchronously; tapping it opens a new search screen with
        // that author as the keyword.
        until(() -> author.getText().toString().contains("许晴"));
        author.performClick();
        SearchActivity_ byAuthor = startNext(detail);
        answered(byAuthor);
        assertEquals("许晴", ((EditText) byAuthor.findViewById(R.id.search_edit)).getText().toString());
        assertEquals(Arrays.asList("星河夜读"), results(byAuthor));
    }

    @Test
    public void historyIsKeptNewestFirstAndCleared() throws Exception {
        SearchActivity_ search = openSearch();
        assertFalse(shown(search, R.id.history_key_layout));
        search(search, "剑歌");
        // The keyword is "星河夜读" eleven times, 44 characters; the history below expects it ten
        // times, 40 characters, so the stored entry is cut to its first 40 characters.
        search(search, "星河夜读星河夜读星河夜读星河夜读星河夜读星河夜读星河夜读星河夜读星河夜读星河夜读星河夜读");
        search.finish();

        search = openSearch();
        // Reopening the screen shows the history only once something has been searched, unlike the
        // fresh screen above.
        assertTrue(shown(search, R.id.history_key_layout));
        assertEquals(Arrays.asList("星河夜读星河夜读星河夜读星河夜读星河夜读星河夜读星河夜读星河夜读星河夜读星河夜读", "剑歌"),
                historyTags(search));
        ((ViewGroup) search.findViewById(R.id.history_key_content_layout)).getChildAt(1).performClick();
        // The tag at index 1 is the older entry, "剑歌", so its search returns "云海剑歌".
        answered(search);
        assertEquals(Arrays.asList("云海剑歌"), results(search));

        // Clearing takes two taps here, clear_btn and then btn_history_refresh, before the history
        // section is hidden.
        search.findViewById(R.id.clear_btn).performClick();
        search.findViewById(R.id.btn_history_refresh).performClick();
        assertFalse(shown(search, R.id.history_key_layout));
        search.finish();
        search = openSearch();
        // A fresh screen still has no history, so the clearing was stored and not only hidden.
        assertFalse(shown(search, R.id.history_key_layout));
        assertEquals(new ArrayList<String>(), historyTags(search));
    }

    @Test
    public void shelfSearchFindsTheShelfsBooks() throws Exception {
        // The app is started here rather than by openSearch so the books are on the shelf before
        // the search screen opens; openSearch then reuses this main.
        main = startApp();
        // the shelf lists the newest first: the books are added a few milliseconds apart
        for (Book b : new Book[]{book("1002", "云海剑歌", "沈孤舟"), book("1001", "青石镇旧事", "林秋白"), book("2001", "剑客行", "佚名")}) {
            // blockingFirst waits for the add's first emission, so each book is stored before the
            // next one's timestamp is taken.
            ShelfManager.getInstance().addBook(b).blockingFirst();
            Thread.sleep(5);
        }
        SearchActivity_ search = openSearch();
        type(search, "剑");
        // Typing alone, with no submit, fills the shelf match section.
        until(() -> shown(search, R.id.search_shelf_book_layout));
        ListView shelf = search.findViewById(R.id.search_shelf_book_list);
        // two matches, shown collapsed to the first with a footer that counts them
        assertEquals(1, adapter(shelf).getCount());
        TextView footer = search.findViewById(R.id.total_size);
        assertEquals(search.getString(R.string.search_bookshelf_match_count, 2), footer.getText().toString());
        ((View) footer.getParent()).performClick();
        // Tapping the footer's parent expands the list to both matches, newest first, so "剑客行",
        // added last, leads.
        assertEquals(2, adapter(shelf).getCount());
        assertEquals(Arrays.asList("剑客行", "云海剑歌"), rows(shelf, R.id.bookTitle));

        type(search, "林秋白");
        // The filter also matches authors: "林秋白" finds the book whose name does not contain it.
        assertEquals(Arrays.asList("青石镇旧事"), rows(shelf, R.id.bookTitle));
        adapter(shelf).getView(0, null, shelf).findViewById(R.id.layout).performClick();
        // getNextStartedActivity consumes the intent, unlike the peek used in the detail test.
        assertEquals("1001", shadowOf(search).getNextStartedActivity().getStringExtra("bookId"));

        type(search, "无此书");
        // With no shelf match the whole section is hidden, not shown empty.
        assertFalse(shown(search, R.id.search_shelf_book_layout));
    }

    private static Book book(String id, String name, String author) {
        Book book = new Book();
        book.bookId = id;
        book.name = name;
        book.author = author;
        return book;
    }

    @Test
    public void aBlankSearchAsksForAKeyword() throws Exception {
        SearchActivity_ search = openSearch();
        // A keyword of spaces only counts as blank: the submit shows a toast, the results pager
        // stays hidden, and reopening the screen shows no history entry for it.
        type(search, "   ");
        search.findViewById(R.id.btn_submit).performClick();
        assertEquals(search.getString(R.string.search_null_alert), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(search, R.id.viewPager));
        search.finish();
        assertFalse(shown(openSearch(), R.id.history_key_layout));
    }

    @Test
    public void aNetworkErrorShowsTheRetryViewWhichSearchesAgain() throws Exception {
        SearchActivity_ search = openSearch();
        // The port is saved before stopping so the server can come back on the address the app
        // already uses.
        int port = HMTestApp.server.port();
        HMTestApp.server.stop();
        search(search, "剑歌");
        View state = search.findViewById(R.id.state_view);
        assertTrue(state.isShown());
        assertEquals(search.getString(R.string.search_state_network),
                ((TextView) state.findViewById(R.id.state_text)).getText().toString());

        // The field is reassigned so later code refers to the running instance, not the stopped
        // one.
        HMTestApp.server = BackendServer.start(port);
        // Tapping the error view repeats the search for the keyword still in the box.
        state.performClick();
        // Only the adapter is awaited, since the error view already being shown would satisfy
        // answered at once.
        until(() -> adapter(search.findViewById(R.id.list_view)) != null);
        assertFalse(state.isShown());
        assertEquals(Arrays.asList("云海剑歌"), results(search));
    }

    @Test
    public void aLongResultListAsksForItsNextPage() throws Exception {
        // eleven more books in the store named by the keyword: 12 hits, two pages of 10
        Object data = ReflectionHelpers.getField(HMTestApp.server, "data");
        // The book map is edited under a lock on data, so the change is made as one block against
        // any code synchronizing on the same object.
        synchronized (data) {
            Map<String, JsonObject> books = ReflectionHelpers.getField(data, "books");
            for (int i = 1; i <= 11; i++) {
                // deepCopy gives each entry its own book object; setting bookId on a shared one
                // would also change "1002". The new ids run 9001 to 9011.
                JsonObject copy = books.get("1002").deepCopy();
                copy.getAsJsonObject("book").addProperty("bookId", String.valueOf(9000 + i));
                books.put(String.valueOf(9000 + i), copy);
            }
        }
        SearchActivity_ search = openSearch();
        search(search, "剑歌");
        // The first page holds 10 of the 12 hits.
        assertEquals(10, results(search).size());
        ListView list = search.findViewById(R.id.list_view);
        for (int i = 0; i < 10; i++) { // the user scrolls to the end
            // Ten scrolls of half the list's height reach the end of the list, which triggers the
            // next page; the remaining 2 hits bring the count to 12.
            list.scrollListBy(list.getHeight() / 2);
        }
        until(() -> results(search).size() == 12);
        assertEquals(12, results(search).size());
    }
}
