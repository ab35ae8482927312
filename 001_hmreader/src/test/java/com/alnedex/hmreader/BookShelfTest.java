/*
 * Robolectric tests of the bookshelf tab, driven the way a user drives it. Books reach the shelf
 * from the detail screen's add button, from the question asked on leaving the reader, from local
 * txt and epub files, and from a signed-in user's server shelf; they leave it through edit mode.
 * Helpers find grid cells by the name they show and turn a child index into an adapter position
 * through getFirstVisiblePosition. Another helper reads the chapter the shelf store saved. A
 * restart destroys the main activity, closes ShelfBookRepository and starts the app again, so only
 * stored data survives it.
 */
package com.alnedex.hmreader;

import static com.alnedex.hmreader.BookDetailTest.clickInDialog;
import static com.alnedex.hmreader.BookDetailTest.openDetail;
import static com.alnedex.hmreader.BookDetailTest.text;
import static com.alnedex.hmreader.BookDetailTest.texts;
import static com.alnedex.hmreader.BookDetailTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.LocalBook;
import com.alnedex.hmreader.app.biz.book.detail.ui.BookDetailActivity;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadListenActivity;
import com.alnedex.hmreader.app.biz.common.ui.MainActivity;
import com.alnedex.hmreader.app.biz.common.ui.MainActivity_;
import com.alnedex.hmreader.app.biz.common.ui.HMWebViewActivity;
import com.alnedex.hmreader.app.biz.shelf.ShelfManager;
import com.alnedex.hmreader.app.biz.shelf.domain.ShelfInfo;
import com.alnedex.hmreader.app.biz.shelf.repository.db.ShelfBookRepository;
import com.mob.MobSDK;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The bookshelf tab: what goes on it from the detail screen, the reader and local files, and what edit mode takes off. */
public class BookShelfTest extends AppTestBase {

    /**
     * Like startApp, but returns the controller so a test can later pause, resume or destroy this
     * main activity.
     */
    static ActivityController<MainActivity_> launch() {
        ActivityController<MainActivity_> app = Robolectric.buildActivity(MainActivity_.class).setup();
        idle(12000);
        return app;
    }

    static GridView openShelfTab(MainActivity main) {
        // Taps the shelf's tab button and gives the shelf 1.5 s of looper time to load before its
        // grid is returned.
        tab(main, MainActivity.HM_FRAG_SHELF).performClick();
        idle(1500);
        return main.findViewById(R.id.book_grid);
    }

    /** The names on the shelf's book cells (not its activity cells), in grid order. */
    static List<String> shelfNames(GridView grid) {
        List<String> names = new ArrayList<>();
        // Only laid-out children are seen; a child's adapter position is the first visible
        // position plus its index, e.g. child 2 with position 5 first visible is item 7.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = grid.getChildAt(i).findViewById(R.id.book_name);
            // Cells without a name view or with an empty name, such as the add cell on an empty
            // shelf, are skipped, and so are items whose showType marks them as activity cells.
            if (name != null && name.length() > 0
                    && ((ShelfInfo) grid.getItemAtPosition(grid.getFirstVisiblePosition() + i)).showType != ShelfInfo.SHOW_TYPE_ACTIVITY) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    static int cellOf(GridView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView view = grid.getChildAt(i).findViewById(R.id.book_name);
            // Returns the child index, not the adapter position; activity cells match here too,
            // since no showType filter is applied.
            if (view != null && name.contentEquals(view.getText())) {
                return i;
            }
        }
        throw new AssertionError(name + " not on the shelf " + shelfNames(grid));
    }

    /** Taps the book's cell; the reader the shelf asked for is started and returned. */
    static BookReadListenActivity openFromShelf(MainActivity main, GridView grid, String name) throws Exception {
        int cell = cellOf(grid, name);
        // performItemClick needs the adapter position, so the child index is offset by the first
        // visible position.
        grid.performItemClick(grid.getChildAt(cell), grid.getFirstVisiblePosition() + cell, 0);
        idle(2000);
        // startNext builds the reader from the start request the shelf's click recorded.
        return startNext(main);
    }

    static void nextChapter(Activity reader) {
        reader.findViewById(R.id.btn_next_chapter).performClick();
        // Two seconds of looper time for the next chapter to load.
        idle(2000);
    }

    /** The chapter the stored copy of the book was read up to (the reader saves it in the background). */
    static int storedChapter(String bookId) {
        IBook book = ShelfBookRepository.getInstance().find(bookId);
        // 0 when the book isn't in the store at all.
        return book == null ? 0 : book.getProgress().getLastReadChapterIndex();
    }

    /** The first Back closes the reader's menu, the second leaves the reader. */
    static void leaveReader(Activity reader) {
        reader.onBackPressed();
        idle(500);
        reader.onBackPressed();
        idle(1000);
    }

    @After
    public void tearDown() {
        // Clears the MobSDK test account after each test, since the tests share one process and
        // some of them sign in.
        MobSDK.setAccountForTest(null, null);
    }

    @Test
    public void bookAddedOnTheDetailIsOnTheShelfAfterARestart() throws Exception {
        // The controller is kept so this app instance can be torn down below.
        ActivityController<MainActivity_> app = launch();
        BookDetailActivity detail = openDetail(app.get(), "1002");
        detail.findViewById(R.id.add_shelf_layout).performClick();
        idle(500);
        assertEquals("已在书架", text(detail, R.id.add_shelf));
        // Once the book is added, the add button no longer takes taps.
        assertFalse(detail.findViewById(R.id.add_shelf_layout).isClickable());

        // The app and its shelf store stop, and the app starts again.
        detail.finish();
        // Destroying the activity and closing the repository mean the next start must read the
        // shelf back from storage.
        app.pause().stop().destroy();
        ShelfBookRepository.getInstance().close();
        MainActivity_ main = startApp();
        // Only the book added before the restart is on the shelf after it.
        assertEquals(List.of("云海剑歌"), shelfNames(openShelfTab(main)));
        assertEquals("已在书架", text(openDetail(main, "1002"), R.id.add_shelf));
    }

    @Test
    public void leavingTheReaderOfABookNotOnTheShelfAsksAndAddsItWithItsProgress() throws Exception {
        MainActivity_ main = startApp();
        BookDetailActivity detail = openDetail(main, "1001");
        detail.findViewById(R.id.read_book_layout).performClick();
        idle(1000);
        Activity reader = startNext(detail);
        // Two chapter steps from chapter 1 leave the reader on chapter 3; the save runs in the
        // background, so the test waits for the stored value before leaving.
        nextChapter(reader);
        nextChapter(reader);
        waitFor(() -> storedChapter("1001") == 3);
        leaveReader(reader);
        // Accepts the question the reader asks when its book isn't on the shelf.
        clickInDialog("加入书架");
        assertTrue(reader.isFinishing());

        GridView grid = openShelfTab(main);
        assertEquals(List.of("青石镇旧事"), shelfNames(grid));
        Intent resume = openFromShelf(main, grid, "青石镇旧事").getIntent();
        // The reader opened from the shelf starts at the stored chapter.
        assertEquals(3, resume.getIntExtra(BookReadListenActivity.KEY_TEXT_CHAPTER_INDEX, -1));
    }

    @Test
    public void decliningToAddLeavesTheReaderAndTheShelfEmpty() throws Exception {
        MainActivity_ main = startApp();
        BookDetailActivity detail = openDetail(main, "1004");
        detail.findViewById(R.id.read_book_layout).performClick();
        idle(1000);
        Activity reader = startNext(detail);
        leaveReader(reader);
        // Declining still closes the reader, but adds nothing to the shelf.
        clickInDialog("不了");
        assertTrue(reader.isFinishing());
        assertFalse(ShelfManager.getInstance().isOnShelf("1004").blockingFirst());
        assertEquals(List.of(), shelfNames(openShelfTab(main)));
    }

    @Test
    public void readingABookFromTheShelfKeepsItsProgressAndBackLeavesTheReader() throws Exception {
        MainActivity_ main = startApp();
        BookDetailActivity detail = openDetail(main, "1001");
        detail.findViewById(R.id.add_shelf_layout).performClick();
        idle(500);
        detail.finish();
        GridView grid = openShelfTab(main);
        BookReadListenActivity reader = openFromShelf(main, grid, "青石镇旧事");
        // A book added without any reading opens at chapter 1.
        assertEquals(1, reader.getIntent().getIntExtra(BookReadListenActivity.KEY_TEXT_CHAPTER_INDEX, -1));
        nextChapter(reader);
        // Waits for the background save of chapter 2 before leaving, so the reopening below sees
        // it.
        waitFor(() -> storedChapter("1001") == 2);
        // The book is on the shelf already: no question, Back leaves the reader.
        leaveReader(reader);
        assertTrue(reader.isFinishing());

        BookReadListenActivity again = openFromShelf(main, grid, "青石镇旧事");
        // The second opening resumes at the stored chapter 2.
        assertEquals(2, again.getIntent().getIntExtra(BookReadListenActivity.KEY_TEXT_CHAPTER_INDEX, -1));
    }

    @Test
    public void editModeDeletesTheSelectedBook() throws Exception {
        MainActivity_ main = startApp();
        // Two books are added in turn; the asserted order puts the one added last first.
        for (String id : new String[]{"1001", "1004"}) {
            BookDetailActivity detail = openDetail(main, id);
            detail.findViewById(R.id.add_shelf_layout).performClick();
            idle(500);
            detail.finish();
        }
        GridView grid = openShelfTab(main);
        assertEquals(List.of("星河夜读", "青石镇旧事"), shelfNames(grid));

        int cell = cellOf(grid, "青石镇旧事");
        // The long click goes through the grid's own listener, which enters edit mode with that
        // cell selected, as the count of 1 in the delete label shows.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(cell), grid.getFirstVisiblePosition() + cell, 0);
        idle(500);
        assertEquals("删除(1)", text(main, R.id.deleteBookBtn));
        main.findViewById(R.id.delete_layout).performClick();
        idle(500);
        // Confirming deletion ends edit mode, so its delete bar is hidden afterward.
        clickInDialog("删除");
        assertEquals(List.of("星河夜读"), shelfNames(grid));
        assertFalse(main.findViewById(R.id.delete_layout).isShown());
        assertFalse(ShelfManager.getInstance().isOnShelf("1001").blockingFirst());
        assertTrue(ShelfManager.getInstance().isOnShelf("1004").blockingFirst());
    }

    @Test
    public void importedTxtAndEpubFilesGoOnTheShelf() throws Exception {
        // The files go into the Download folder of Robolectric's external storage before the app
        // starts.
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        dir.mkdirs();
        File txt = new File(dir, "山居笔记.txt");
        Files.write(txt.toPath(), "第一章 山居\n清晨，山间的雾还没有散。\n".getBytes(StandardCharsets.UTF_8));
        // The epub is a zip holding only a mimetype entry, which is enough for it to be listed and
        // shelved as EPUB.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "海上来信.epub")))) {
            zip.putNextEntry(new ZipEntry("mimetype"));
            zip.write("application/epub+zip".getBytes(StandardCharsets.UTF_8));
        }
        ActivityController<MainActivity_> app = launch();
        MainActivity_ main = app.get();
        openShelfTab(main);
        main.findViewById(R.id.btn_more).performClick();
        shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.shelf_more_import).performClick();
        // The main activity is paused while the import screen is in front and resumed after it,
        // and the grid is read only after that resume.
        app.pause();
        Activity local = startNext(main);
        ListView list = local.findViewById(R.id.local_list);
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // Taps each of the two listed files; both are on the shelf afterward.
            list.performItemClick(list.getChildAt(i), i, i);
        }
        local.finish();
        app.resume();
        idle(1000);

        GridView grid = main.findViewById(R.id.book_grid);
        assertEquals(2, shelfNames(grid).size());
        // The type label tells the formats apart; each cell shows its file's name without the
        // extension.
        assertEquals("TXT", ((TextView) grid.getChildAt(cellOf(grid, "山居笔记")).findViewById(R.id.local_book_type)).getText());
        assertEquals("EPUB", ((TextView) grid.getChildAt(cellOf(grid, "海上来信")).findViewById(R.id.local_book_type)).getText());
        BookReadListenActivity reader = openFromShelf(main, grid, "山居笔记");
        LocalBook opened = (LocalBook) reader.getIntent().getSerializableExtra(BookReadListenActivity.KEY_BOOK);
        // The reader gets a LocalBook whose path is the file written above.
        assertEquals(txt.getAbsolutePath(), opened.getPath());
    }

    @Test
    public void theEmptyCellLeadsToTheStore() throws Exception {
        MainActivity_ main = startApp();
        GridView grid = openShelfTab(main);
        assertEquals(List.of(), shelfNames(grid));
        // With no books, the grid's last child is the add cell; tapping it shows a dialog whose
        // store entry switches to the store tab and hides the shelf.
        View addCell = grid.getChildAt(grid.getChildCount() - 1);
        grid.performItemClick(addCell, grid.getFirstVisiblePosition() + grid.getChildCount() - 1, 0);
        idle(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_store).performClick();
        idle(1000);
        ViewGroup tabs = main.findViewById(R.id.tab_layout);
        assertTrue(tabs.findViewWithTag(MainActivity.HM_FRAG_STORE).isSelected());
        assertFalse(grid.isShown());
    }

    @Test
    public void theShelfsActivityCellOpensItsPageAndStaysAwayOnceDeleted() throws Exception {
        ActivityController<MainActivity_> app = launch();
        MainActivity_ main = app.get();
        GridView grid = openShelfTab(main);
        // The activity cell is found by name, though shelfNames leaves it out.
        int cell = cellOf(grid, "会员书库");
        grid.performItemClick(grid.getChildAt(cell), grid.getFirstVisiblePosition() + cell, 0);
        // Tapping the activity cell requests HMWebViewActivity with a url ending in
        // pages/vip.html.
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(HMWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").endsWith("pages/vip.html"));

        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(cell), grid.getFirstVisiblePosition() + cell, 0);
        main.findViewById(R.id.delete_layout).performClick();
        idle(500);
        clickInDialog("删除");
        // If the deletion weren't kept, this reload would bring the activity cell back.
        app.pause().resume(); // the shelf loads again
        idle(1000);
        assertFalse(texts(grid, new ArrayList<String>()).contains("会员书库"));
    }

    @Test
    public void aSignedInUsersShelfComesBackFromTheServerToAnEmptyStore() throws Exception {
        MineTest.openMineTab();
        MineTest.loginAsUser10001();
        GridView grid = openShelfTab(MineTest.main);
        // Waits for the server's shelf for this user, which holds book 1004, to come down.
        until(() -> shelfNames(grid).size() == 1);
        assertEquals(List.of("星河夜读"), shelfNames(grid)); // the server's shelf came down
        BookDetailActivity detail = openDetail(MineTest.main, "1001");
        detail.findViewById(R.id.add_shelf_layout).performClick(); // and the added book goes up
        idle(1000);

        // the app starts again with an empty shelf store
        detail.finish();
        MineTest.controller.pause().stop().destroy();
        ShelfBookRepository.getInstance().close();
        // Deleting shelf.db leaves the server as the only source of the shelf after the restart.
        RuntimeEnvironment.getApplication().deleteDatabase("shelf.db");
        GridView again = openShelfTab(startApp());
        // Both the server's book and the one added before the restart come back, in no fixed
        // order.
        until(() -> shelfNames(again).size() == 2);
        assertEquals(Set.of("星河夜读", "青石镇旧事"), new HashSet<>(shelfNames(again)));
    }

    @Test
    public void aBrowseHistoryEntryOpensItsBooksDetail() throws Exception {
        MineTest.openMineTab();
        MineTest.loginAsUser10001();
        MainActivity_ main = MineTest.main;
        openShelfTab(main);
        main.findViewById(R.id.btn_more).performClick();
        shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_bookshelf_history).performClick();
        Activity history = startNext(main);
        ListView list = history.findViewById(R.id.record_list);
        // This user's history has two entries, whose list items are book names, the first being
        // 1002's.
        until(() -> list.getCount() == 2);
        assertEquals("云海剑歌", list.getItemAtPosition(0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Tapping the entry requests that book's detail, built here from the history screen.
        BookDetailActivity detail = startNext(history);
        waitFor(() -> text(detail, R.id.book_name).length() > 0);
        assertEquals("云海剑歌", text(detail, R.id.book_name));
    }
}
