/*
 * Exercises the reading screen end to end under Robolectric. Each test opens a book the way the
 * app does: a cover tap on the detail screen, the shelf launcher, or a file intent passed through
 * OpenLocalBookActivity and the main screen. attach then takes the BookReadListenActivity, pulls
 * its read model out of the "read" fragment by reflection, draws once and closes what covers the
 * page. Interaction uses real touches on the decor view: tapAt sends a down/up pair and redraws,
 * because the page view loads a page while drawing. pageText and chapter() read the shown page and
 * chapter back from the model, so assertions can compare them with the backend's chapter files on
 * disk, and worker-thread results are awaited by the polling loops in startReader and waitFor.
 */
package com.alnedex.hmreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.LocalBook;
import com.alnedex.hmreader.app.biz.book.detail.ui.BookDetailActivity;
import com.alnedex.hmreader.app.biz.book.domain.BaseTextChapter;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadFragment;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadListenActivity;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.CatalogRepository;
import com.alnedex.hmreader.app.biz.common.ui.MainActivity_;
import com.alnedex.hmreader.app.biz.common.ui.OpenLocalBookActivity;
import com.alnedex.hmreader.app.biz.config.ReadConfig;
import com.alnedex.hmreader.app.biz.converter.bookview.epub.BookChapterModel;
import com.alnedex.hmreader.app.biz.converter.bookview.epub.BookReadModel;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.page.EPubPageRenderer;
import com.alnedex.hmreader.app.biz.converter.bookview.renderer.page.TextPageRenderer;
import com.alnedex.hmreader.app.biz.shelf.ShelfManager;
import com.alnedex.hmreader.app.biz.user.download.ui.DownloadManagerActivity;
import com.alnedex.hmreader.app.biz.user.pay.ui.BuyActivity;
import com.alnedex.hmreader.text.TextLine;
import com.iflytek.epub.bean.EPubPageItem;
import com.iflytek.epub.reader.xhtml.model.HMPlainTextElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The reader, opened as the app opens it (detail screen, shelf, a TXT file handed to the app), read through its
 * page view (taps on the screen), its menu, catalogue drawer and search dialog.
 */
public class ReaderTest extends AppTestBase {

    /**
     * Opening words of book 1001's first chapter, compared with the shown page after the first
     * page turn.
     */
    private static final String CH1_1001 = "青石镇的雨总是来得没有预兆";

    /**
     * Set by openFromDetail or the test itself; readBook and the downloads test launch from it.
     */
    private Activity main;
    /**
     * The reader under test and its model; both are replaced on each attach.
     */
    private BookReadListenActivity reader;
    private BookReadModel model;

    /** Main screen, then the book's detail screen, then a tap on its cover opens the reader. */
    private void openFromDetail(String bookId) throws Exception {
        main = startApp();
        BookDetailActivity.start(main, bookId, null);
        BookDetailActivity detail = startNext(main);
        // Tapping the cover is what asks for the reader.
        detail.findViewById(R.id.book_cover).performClick();
        attach(startReader(detail));
    }

    /** The reader that the given screen started (launchers build the intent on a worker thread). */
    private static BookReadListenActivity startReader(Activity from) {
        // Polls up to 50 times with 100 ms of idle each, about 5 s. Each poll pops one intent, so
        // intents for other activities are dropped, and the first reader intent is built with
        // setup().
        for (int i = 0; i < 50; i++) {
            idle(100);
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && BookReadListenActivity.class.getName().equals(next.getComponent().getClassName())) {
                BookReadListenActivity activity = Robolectric.buildActivity(BookReadListenActivity.class, next).setup().get();
                idle(2000);
                return activity;
            }
        }
        // No reader intent appeared within the 50 polls.
        throw new AssertionError("the reader was not started");
    }

    /** Takes the reader, lets it draw once (which loads the first page) and closes the one-time guide. */
    private void attach(BookReadListenActivity activity) {
        reader = activity;
        BookReadFragment fragment = (BookReadFragment) reader.getSupportFragmentManager().findFragmentByTag("read");
        // Reads the model from the fragment's private readModel field, so renaming that field
        // breaks every test here.
        model = ReflectionHelpers.getField(fragment, "readModel");
        draw();
        // the one-time guide over the page, then the menu shown on opening, each closed by a tap
        for (int i = 0; i < 2 && reader.findViewById(R.id.read_menu).isShown(); i++) {
            tap(0.5f, 0.5f);
        }
    }

    /** Draws the screen as the device would: the page view asks its model for the page then (and loads it). */
    private void draw() {
        View decor = reader.getWindow().getDecorView();
        // Two draws with an idle between: the first makes the page view ask for the page and start
        // loading it, the second paints the page once it has loaded.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        idle(1500);
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A finger tap at a point given as fractions of the screen. */
    private void tap(float fx, float fy) {
        View decor = reader.getWindow().getDecorView();
        // Fractions scale to the window size: (0.9, 0.5) on the right edge turns forward in these
        // tests, (0.5, 0.5) hits the middle, which raises the menu.
        tapAt(decor.getWidth() * fx, decor.getHeight() * fy);
    }

    /** A finger tap on the middle of a view, wherever the screen shows it. */
    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates are the same space the decor view receives touches in, so the tap
        // lands on the view's centre.
        tapAt(at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    private void tapAt(float x, float y) {
        View decor = reader.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // Both events share the down time and the up follows 40 ms later, a short tap rather than
        // a long press; the draw afterwards shows the page that the tap turned to.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        draw();
    }

    /** The text on the page shown now, null when no text page is shown. */
    private String pageText() {
        StringBuilder text = new StringBuilder();
        Object page = model.getRenderer();
        if (page instanceof EPubPageRenderer) {
            // For an EPUB page, each plain-text item adds the slice [offset, offset + length) of
            // its element's text; other element types add nothing.
            for (EPubPageItem item : ((EPubPageRenderer) page).getEPubPage().getItems()) {
                if (item.element instanceof HMPlainTextElement) {
                    text.append(((HMPlainTextElement) item.element).getText(), item.offset, item.offset + item.length);
                }
            }
        } else if (page instanceof TextPageRenderer) {
            // For a TXT page the lines are joined with no separator, so callers compare short
            // prefixes rather than whole paragraphs.
            for (TextLine line : ((TextPageRenderer) page).getTextPage().lines) {
                text.append(line.text);
            }
        } else {
            // Cover, purchase and retry pages have other renderers; tests use null to mean no
            // chapter text is shown.
            return null;
        }
        return text.toString();
    }

    /** Runs the looper until the condition holds (answers come from worker threads), at most about 10 s. */
    private static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Up to 100 rounds of looper idle plus a real 90 ms sleep, giving worker threads
        // wall-clock time; the final call returns the condition's value for the caller to assert.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            idle(100);
            Thread.sleep(90);
        }
        return condition.call();
    }

    /**
     * Depth-first; clicks the first TextView whose whole text equals the label and returns what
     * performClick returned; false when no view matches.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (clickText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private BaseTextChapter chapter() {
        // Assumes the model is a BookChapterModel; for the books opened here it is.
        return ((BookChapterModel) model).getCurrentTextChapter();
    }

    private ListView openCatalog() {
        // The middle tap raises the menu so its catalogue button can be clicked; the first list
        // found in the pager is the chapter list, and the bookmark test takes the pager's second
        // child instead.
        tap(0.5f, 0.5f);
        reader.findViewById(R.id.btn_text_catalog_text).performClick();
        idle(1500);
        return ((View) reader.findViewById(R.id.catalog_pager)).findViewById(R.id.list);
    }

    private Dialog more() {
        tap(0.5f, 0.5f);
        // The more button is touched rather than clicked, so it must be on screen; the dialog it
        // opens is the latest one.
        tap(reader.findViewById(R.id.btn_more));
        return ShadowDialog.getLatestDialog();
    }

    /** The purchase page the reader asked for, answered as the user leaves it without buying. */
    private boolean buyPageCancelled() {
        // Pops every pending intent; those for other pages are dropped. The first purchase intent
        // is answered with RESULT_CANCELED, as if the user backed out, and false means none was
        // asked for.
        for (Intent next; (next = shadowOf(reader).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && BuyActivity.class.getName().equals(next.getComponent().getClassName())) {
                shadowOf(reader).receiveResult(next, Activity.RESULT_CANCELED, null);
                idle(1500);
                return true;
            }
        }
        return false;
    }

    private static String chapterFile(String bookId, int chapterId) throws Exception {
        // Reads the backend's chapter file from the working directory; chapter 2 of book 1001 is
        // compared with file 102, chapter 4 with 104.
        return new String(Files.readAllBytes(new File("stubs/backend/data/chapters/" + bookId + "/" + chapterId + ".txt")
                .getAbsoluteFile().toPath()), "UTF-8");
    }

    @Test
    public void storeBookOpensAtChapterOneAndTapsTurnPagesIntoTheNextChapter() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, so the reader treats the device as online.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        openFromDetail("1001");
        // The book opens on chapter 1 with the cover shown; the first right tap turns to the
        // chapter's text.
        assertEquals(1, model.getCurrentChapter());
        assertTrue(model.isCoverPage());

        tap(0.9f, 0.5f);
        assertEquals("第一章 雨落青石镇", chapter().getChapterInfo().getName());
        assertTrue(pageText(), pageText().startsWith(CH1_1001));

        tap(0.9f, 0.5f); // chapter 1 fits one page: the next tap loads chapter 2
        assertEquals(2, model.getCurrentChapter());
        // Only the first 10 characters of the page are compared, since the page joins lines
        // without their line breaks.
        assertTrue(pageText(), chapterFile("1001", 102).startsWith(pageText().substring(0, 10)));
        // reading alone does not start the speech player
        assertFalse(HMApp.getPlayer().isPlaying());
        // while nothing is spoken the volume keys turn pages
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        draw();
        assertEquals(1, model.getCurrentChapter());
    }

    @Test
    public void paidChapterIsRefusedWithoutPurchase() throws Exception {
        // Book 1002's first two chapters read freely; chapters 3 and 4 show no text and ask for
        // the purchase page.
        openFromDetail("1002");
        tap(0.9f, 0.5f);
        tap(0.9f, 0.5f);
        assertEquals(2, model.getCurrentChapter());
        assertNotNull(pageText());

        tap(0.9f, 0.5f);
        assertEquals(3, model.getCurrentChapter());
        assertNull(pageText());
        // The content is null, not merely hidden, so the chapter text never reached the reader.
        assertNull(chapter().getContent());
        assertTrue(buyPageCancelled());
        // billing answered unpaid: still no text, nor on the next paid chapter
        assertNull(pageText());
        tap(0.9f, 0.5f);
        assertEquals(4, model.getCurrentChapter());
        assertNull(pageText());
        assertTrue(buyPageCancelled());
    }

    @Test
    public void epubOpensAtItsFirstChapterListsItsSpineAndRefusesThePaidPart() throws Exception {
        openFromDetail("1003");
        assertTrue(pageText(), pageText().startsWith("春·柳江南的春天是从柳树开始的"));

        ListView catalog = openCatalog();
        // The spine has three entries; the third carries the paid marker in its title.
        assertEquals(3, catalog.getCount());
        assertEquals("春·柳", catalog.getItemAtPosition(0));
        assertEquals("秋·桂 [付费]", catalog.getItemAtPosition(2));

        // Catalogue position 2 is chapter 3, as chapter numbers start at 1 in the model.
        shadowOf(catalog).performItemClick(2);
        draw();
        assertEquals(3, model.getCurrentChapter());
        assertTrue(buyPageCancelled());
        assertNull(pageText());
    }

    /** A TXT file written here, handed to the app as a file it is asked to open. */
    private void openTxt(int paragraphs) throws Exception {
        // Builds a preface line and three headings, each followed by the given number of
        // paragraphs. substring(4) drops the four characters before the name, so the heading "第一章
        // 出发" gives paragraphs starting "出发的第1段".
        StringBuilder text = new StringBuilder("写在前面的话。\n");
        for (String name : new String[]{"第一章 出发", "第二章 山路", "第三章 归来"}) {
            text.append(name).append('\n');
            for (int i = 1; i <= paragraphs; i++) {
                text.append(name.substring(4)).append("的第").append(i).append("段，风从北边吹过来，树叶沙沙作响。\n");
            }
        }
        // Written to the app's files directory so the file URI can be opened.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "旅途.txt");
        Files.write(file.toPath(), text.toString().getBytes("UTF-8"));

        main = startApp();
        // OpenLocalBookActivity forwards to the main screen, which starts the reader; both are
        // built from the intents they recorded.
        Activity opener = Robolectric.buildActivity(OpenLocalBookActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
                .setup().get();
        Activity home = Robolectric.buildActivity(MainActivity_.class, shadowOf(opener).getNextStartedActivity()).setup().get();
        attach(startReader(home));
    }

    @Test
    public void localTxtFileOpensSplitIntoChaptersByItsHeadings() throws Exception {
        openTxt(12);
        ListView catalog = openCatalog();
        // The text before the first heading becomes its own entry, so three headings give four
        // entries.
        assertEquals(4, catalog.getCount());
        assertEquals("前言", catalog.getItemAtPosition(0));
        assertEquals("第二章 山路", catalog.getItemAtPosition(2));

        shadowOf(catalog).performItemClick(1);
        draw();
        assertEquals("第一章 出发", chapter().getChapterInfo().getName());
        assertTrue(chapter().getContent(), chapter().getContent().trim().startsWith("出发的第1段"));
        // The chapter ends with paragraph 12, the count passed in, so the next heading and its
        // paragraphs stay out.
        assertTrue(chapter().getContent().trim().endsWith("出发的第12段，风从北边吹过来，树叶沙沙作响。"));
        assertTrue(pageText(), pageText().startsWith("出发的第1段"));
    }

    /** The data set's EPUB as a file on the device. */
    private static File localEpub() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "草木.epub");
        // Replaces any copy left by an earlier test.
        Files.copy(new File("stubs/backend/data/epub/1003.epub").getAbsoluteFile().toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    @Test
    public void anEpubOpenedWithTheAppFromAnotherAppIsRead() throws Exception {
        File epub = localEpub();
        main = startApp();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(epub), "application/epub+zip");
        // Checks that the manifest routes viewing of EPUB files to OpenLocalBookActivity.
        ResolveInfo handler = main.getPackageManager().resolveActivity(view, 0);
        assertEquals(OpenLocalBookActivity.class.getName(), handler.activityInfo.name);
        Activity opener = Robolectric.buildActivity(OpenLocalBookActivity.class, view).setup().get();
        Activity home = Robolectric.buildActivity(MainActivity_.class, shadowOf(opener).getNextStartedActivity()).setup().get();
        attach(startReader(home));
        // The opened book is the local file itself, identified by its path.
        assertEquals(epub.getPath(), ((LocalBook) model.getBook()).getPath());
        assertTrue(pageText(), pageText().startsWith("春·柳"));
    }

    @Test
    public void localEpubsCatalogueListsItsTableOfContents() throws Exception {
        main = startApp();
        // Starts the reader as the shelf does; startReader then finds the intent on main.
        BookReadListenActivity.readBook(main, new LocalBook(localEpub().getPath()), BookReadListenActivity.FROM_BOOKSHELF, null);
        attach(startReader(main));
        ListView catalog = openCatalog();
        assertEquals(3, catalog.getCount());
        assertEquals("秋·桂", catalog.getItemAtPosition(2));
    }

    @Test
    public void anEpubCatalogueEntryOpensItsOwnChapterWhereTheContentsLeaveOneOut() throws Exception {
        File epub = new File(RuntimeEnvironment.getApplication().getFilesDir(), "草木选.epub");
        try (ZipFile in = new ZipFile(new File("stubs/backend/data/epub/1003.epub").getAbsoluteFile());
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(epub))) {
            // Copies every entry unchanged except toc.ncx, which loses its first navPoint through
            // a non-greedy match, so the contents list two entries while the spine keeps three.
            for (ZipEntry entry : Collections.list(in.entries())) {
                byte[] bytes = in.getInputStream(entry).readAllBytes();
                if (entry.getName().endsWith("toc.ncx")) { // the contents leave the first spine item out
                    bytes = new String(bytes, "UTF-8").replaceFirst("<navPoint id=\"n1\".*?</navPoint>", "").getBytes("UTF-8");
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(bytes);
            }
        }
        main = startApp();
        BookReadListenActivity.readBook(main, new LocalBook(epub.getPath()), BookReadListenActivity.FROM_BOOKSHELF, null);
        attach(startReader(main));
        ListView catalog = openCatalog();
        // The contents' second entry is the third spine item; clicking it must show that chapter
        // rather than the second one.
        assertEquals("秋·桂", catalog.getItemAtPosition(1));
        shadowOf(catalog).performItemClick(1);
        draw();
        assertTrue(pageText(), pageText().startsWith("秋·桂"));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void largerFontCutsTheChapterIntoMorePages() throws Exception {
        // Forty paragraphs per chapter, so the first chapter spans several pages before the font
        // grows.
        openTxt(40);
        tap(0.9f, 0.5f);
        tap(0.9f, 0.5f); // past the cover and the preface
        assertEquals("第一章 出发", chapter().getChapterInfo().getName());
        int pages = chapter().getTextPagesCount();
        String firstPage = pageText();

        tap(0.5f, 0.5f);
        reader.findViewById(R.id.btn_settings).performClick();
        // Six steps of the font size; the same chapter then needs more pages.
        for (int i = 0; i < 6; i++) {
            reader.findViewById(R.id.btn_font_increase).performClick();
        }
        idle(1000);
        draw();
        assertTrue(chapter().getTextPagesCount() > pages);
        // the chapter titles grow with the text
        assertEquals(ReadConfig.getTextPaint().getTextSize() * 1.4f, ReadConfig.getTitlePaint().getTextSize(), 1);
        // The first page holds less text than before and is a prefix of the old first page.
        assertTrue(pageText().length() < firstPage.length());
        assertTrue(firstPage.startsWith(pageText()));
    }

    @Test
    public void addedBookmarkIsListedInTheCatalogDrawer() throws Exception {
        openFromDetail("1001");
        tap(0.9f, 0.5f);
        // The bookmark is added from the more dialog while chapter 1 is shown.
        more().findViewById(R.id.more_bookmark).performClick();
        idle(1000);

        openCatalog();
        reader.findViewById(R.id.bookmark_tab).performClick();
        idle(500);
        android.support.v4.view.ViewPager pager = reader.findViewById(R.id.catalog_pager);
        // The pager's second child holds the bookmark list.
        ListView bookmarks = pager.getChildAt(1).findViewById(R.id.list);
        assertEquals(1, bookmarks.getCount());
        // An entry shows the chapter name, a line break, then the opening sentence of the marked
        // page.
        assertEquals("第一章 雨落青石镇\n青石镇的雨总是来得没有预兆。", bookmarks.getItemAtPosition(0));
    }

    @Test
    public void progressIsKeptWhenLeavingAndTheShelfReopensThere() throws Exception {
        openFromDetail("1001");
        tap(0.9f, 0.5f);
        tap(0.9f, 0.5f);
        assertEquals(2, model.getCurrentChapter());
        IBook book = model.getBook();
        // Back opens a dialog; choosing to add the book to the shelf saves it and finishes the
        // reader.
        reader.onBackPressed();
        idle(500);
        assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "加入书架"));
        idle(500);
        assertTrue(reader.isFinishing());

        IBook onShelf = ShelfManager.getInstance().findOnShelf(book);
        // The shelf copy keeps chapter index 2, and reopening it from the shelf lands on chapter 2
        // again.
        assertEquals(2, onShelf.getProgress().getLastReadChapterIndex());
        BookReadListenActivity.readBook(main, onShelf, BookReadListenActivity.FROM_BOOKSHELF, null);
        attach(startReader(main));
        assertEquals(2, model.getCurrentChapter());
        assertTrue(chapterFile("1001", 102).startsWith(pageText().substring(0, 10)));
    }

    @Test
    public void tapInTheMiddleRaisesTheMenu() throws Exception {
        openFromDetail("1001");
        View menu = reader.findViewById(R.id.read_menu);
        assertFalse(menu.isShown());
        tap(0.5f, 0.5f);
        assertTrue(menu.isShown());
        assertTrue(reader.findViewById(R.id.btn_text_catalog_text).isShown());
        assertEquals(1, model.getCurrentChapter()); // no page turned
        reader.onBackPressed(); // back closes the menu first
        idle(1000);
        assertFalse(menu.isShown());
        assertFalse(reader.isFinishing());
    }

    @Test
    public void searchInTheBookFindsAWordAndJumpsToIt() throws Exception {
        openFromDetail("1001");
        tap(0.9f, 0.5f);
        more().findViewById(R.id.more_search).performClick();
        idle(500);
        Dialog grep = ShadowDialog.getLatestDialog();
        ((EditText) grep.findViewById(R.id.grep_keyword)).setText("渡口");
        grep.findViewById(R.id.grep_search).performClick();
        final ListView results = grep.findViewById(R.id.grep_list);
        // The search runs off the main thread, so the results are polled.
        assertTrue(waitFor(() -> results.getCount() > 0));
        // The first match lies in chapter 3; clicking it jumps there and the page contains the
        // word.
        assertEquals(3, ((com.alnedex.hmreader.app.biz.book.reading.grep.TextGrepPresenter.Match) results.getItemAtPosition(0)).chapterIndex);

        shadowOf(results).performItemClick(0);
        draw();
        assertEquals(3, model.getCurrentChapter());
        assertTrue(pageText().contains("渡口"));
    }

    @Test
    public void aBookDownloadedFromTheMenuIsListedInTheDownloadsAndOpensFromThereOffline() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000); // room for it
        openFromDetail("1001");
        tap(0.5f, 0.5f);
        View download = reader.findViewById(R.id.btn_download);
        download.performClick();
        // The download button stops being clickable once the book has finished downloading.
        assertTrue(waitFor(() -> !download.isClickable())); // shown as downloaded
        // With the server stopped and the cached catalogue cleared, the reader must use the
        // downloaded data alone.
        HMTestApp.server.stop();
        CatalogRepository.clearCache(); // as a new process, with no catalog in memory

        tab(main, MainActivity_.HM_FRAG_MY).performClick();
        idle(1000);
        main.findViewById(R.id.layout_download).performClick();
        Activity downloads = Robolectric.buildActivity(DownloadManagerActivity.class,
                StartTest.nextStarted(main, DownloadManagerActivity.class.getName())).setup().get();
        ListView list = downloads.findViewById(R.id.record_list);
        assertEquals("青石镇旧事", list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        // The reader is started from the downloads page by clicking the book.
        attach(startReader(downloads));
        tap(0.9f, 0.5f);
        assertTrue(pageText(), pageText().startsWith(CH1_1001));
        // Catalogue position 3 is chapter 4, checked against file 104 while offline.
        shadowOf(openCatalog()).performItemClick(3);
        draw();
        assertEquals(4, model.getCurrentChapter());
        assertTrue(pageText(), chapterFile("1001", 104).startsWith(pageText().substring(0, 10)));
    }

    @Test
    public void chapterThatFailedToLoadShowsRetryWhichLoadsIt() throws Exception {
        openFromDetail("1001");
        // The port is kept so the restarted server answers at the same address the app uses.
        int port = HMTestApp.server.port();
        HMTestApp.server.stop();
        tap(0.9f, 0.5f);
        tap(0.9f, 0.5f);
        // Three taps: cover to chapter 1, chapter 2, then chapter 3, which fails to load while the
        // server is down.
        tap(0.9f, 0.5f);
        assertEquals(3, model.getCurrentChapter());
        assertNull(chapter());
        assertNull(pageText());

        HMTestApp.server = backend.BackendServer.start(port);
        View decor = reader.getWindow().getDecorView();
        float textSize = ReadConfig.getTextPaint().getTextSize();
        // The retry button sits below the message in the middle of the page, about 2.6 text sizes
        // below centre.
        tapAt(decor.getWidth() / 2f, decor.getHeight() / 2f + textSize * 2.6f); // the button under the message
        assertTrue(waitFor(() -> chapter() != null));
        draw();
        assertTrue(pageText(), chapterFile("1001", 103).startsWith(pageText().substring(0, 10)));
        // The tap on the retry button loads the chapter without raising the menu.
        assertFalse(reader.findViewById(R.id.read_menu).isShown());
    }
}
