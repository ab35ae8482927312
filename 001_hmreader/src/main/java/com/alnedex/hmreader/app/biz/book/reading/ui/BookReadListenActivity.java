package com.alnedex.hmreader.app.biz.book.reading.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.iflytek.epub.model.StreamEPubBook;
import com.iflytek.lab.dialog.AlertDialog;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.handler.Dispatch;
import com.iflytek.lab.statusbar.ImmersiveStatusBar;
import com.iflytek.lab.util.CommonExecutor;
import com.iflytek.lab.util.CommonUtils;
import com.iflytek.lab.util.DateTimeUtil;
import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.NumberUtils;
import com.iflytek.lab.util.PreferenceUtils;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.widget.HMToast;
import com.iflytek.lab.widget.flipview.BitmapManager;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.BookProgress;
import com.alnedex.hmreader.app.bean.Bookmark;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.IBookProgress;
import com.alnedex.hmreader.app.bean.ICatalog;
import com.alnedex.hmreader.app.bean.IChapter;
import com.alnedex.hmreader.app.bean.WebBook;
import com.alnedex.hmreader.app.biz.book.BookConfig;
import com.alnedex.hmreader.app.biz.book.bean.BookInfo;
import com.alnedex.hmreader.app.biz.book.domain.AudioLrc;
import com.alnedex.hmreader.app.biz.book.domain.TextChapter;
import com.alnedex.hmreader.app.biz.book.domain.WebChapter;
import com.alnedex.hmreader.app.biz.book.readstat.BookReadStat;
import com.alnedex.hmreader.app.biz.book.readstat.BookSrcInfoBuilder;
import com.alnedex.hmreader.app.biz.book.readstat.ReadListenStatsPresenter;
import com.alnedex.hmreader.app.biz.book.reading.service.EpubChargeParser;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayQueue;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayerService;
import com.alnedex.hmreader.app.biz.book.reading.ui.buy.BookBuyLauncher;
import com.alnedex.hmreader.app.biz.book.reading.ui.shelf.AddToShelfDialogHelper;
import com.alnedex.hmreader.app.biz.book.search.ui.WebSearchFragment;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.common.ui.CellularPlayDialog;
import com.alnedex.hmreader.app.biz.config.BookConfigStore;
import com.alnedex.hmreader.app.biz.config.ReadConfig;
import com.alnedex.hmreader.app.biz.shelf.ShelfManager;
import com.alnedex.hmreader.app.biz.shelf.statistics.ShelfAddTracker;
import com.alnedex.hmreader.app.biz.user.bundle.UserBundleFactory;
import com.alnedex.hmreader.app.biz.user.domain.OrderChapterInfo;
import com.alnedex.hmreader.app.biz.user.pay.callback.PayResultListener;
import com.alnedex.hmreader.app.biz.user.pay.ui.BuyActivity;
import com.alnedex.hmreader.app.biz.user.vip.VipPriceCalculator;
import com.alnedex.hmreader.common.epub.EPubBookFactory;
import com.alnedex.hmreader.common.session.ReadSessionManager;
import com.alnedex.hmreader.common.storage.AudioStorage;
import com.alnedex.hmreader.common.util.ExceptionHandler;
import com.alnedex.hmreader.common.util.PageStatistics;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements ReaderModeListener so the web search fragment can hand a web book and chapter back
 * through onClickReaderMode, which turns them into reader mode inside this same activity.
 */
public class BookReadListenActivity extends HMBaseActivity implements WebSearchFragment.ReaderModeListener {

    /**
     * Values of the action.type extra; onCreate picks the first fragment from it, and
     * readIntentExtras and onNewIntent treat a missing extra as ACTION_TYPE_LISTEN. The same
     * numbers double as log source codes: gotoReadBook compares its logSrc argument with
     * ACTION_TYPE_WEB_SEARCH, and showReadFragment reports ACTION_TYPE_READ as the new mode.
     */
    public static final int ACTION_TYPE_READ = 1;
    public static final int ACTION_TYPE_LISTEN = 2;
    public static final int ACTION_TYPE_WEB_SEARCH = 3;
    /**
     * Extra keys. KEY_BOOK holds the serialized IBook, KEY_TEXT_CHAPTER_INDEX a chapter index that
     * the launchers clamp to at least 1, and KEY_URL either a search keyword or a web chapter url,
     * depending on which launcher wrote it.
     */
    public static final String KEY_BOOK = "book";
    public static final String KEY_TEXT_CHAPTER_INDEX = "text.chapter.index";
    public static final String KEY_AUDIO_CHAPTER = "audio.chapter";
    public static final String KEY_URL = "key.url";
    public static final String KEY_ACTION_TYPE = "action.type";
    public static final String KEY_FROM = "from";
    public static final String LOG_KEY_BOOK_SRC_TYPE = "log.book_src_type";
    public static final String LOG_KEY_SRC_KEYWORD = "log.book_src_keyword";
    /**
     * Source type codes for logging; the channel value is passed to PageStatistics.logPurchase
     * when a chapter purchase is launched.
     */
    public static final String LOG_BOOK_SRC_TYPE_CHANNEL = "1";
    public static final String LOG_BOOK_SRC_TYPE_ACTIVITY = "2";
    public static final String LOG_BOOK_SRC_TYPE_SEARCH = "3";

    /**
     * Values of the from extra naming the entry point. Several steer behaviour: FROM_BOOKSHELF
     * launches for a result and makes finish set RESULT_OK, FROM_BOOK_AUDIO_CATALOG and
     * FROM_BOOK_DOWNLOAD_COMPLETE restart the chapter at offset 0, and notification, shortcut,
     * bookshelf and book detail entries count as external entries that leave the playing chapter
     * alone.
     */
    public static final String FROM_BOOKSHELF = "from_bookshelf";
    public static final String FROM_BOOK_DETAIL = "from_book_detail";
    public static final String FROM_BOOK_TEXT_CATALOG = "from_book_text_catalog";
    public static final String FROM_BOOK_DOWNLOAD_COMPLETE = "from_book_audio_download_complete";
    public static final String FROM_NOTIFICATION = "from_notification";
    public static final String FROM_MENU_LISTEN = "from_menu_listen";
    public static final String FROM_READ_BOTTOM_BUTTON = "from_read_bottom";
    public static final String FROM_BOOKMARK_LIST = "from_bookmark_list";
    public static final String FROM_SDCARD_SCAN_LIST = "from_sdcard_scan_list";
    public static final String FROM_BOOK_DETAIL_COVER = "from_book_detail_cover";
    public static final String FROM_WEB_PAGE = "from_web_page";
    public static final String FROM_MENU_ANCHOR = "from_menu_anchor";
    public static final String FROM_LISTEN_BACK = "from_listen_back";
    public static final String FROM_LISTEN_READ_BTN = "from_listen_read_btn";
    public static final String FROM_LISTEN_RECOMMEND = "from_listen_recommend";
    public static final String FROM_SHORTCUT = "from_shortcut";
    public static final String FROM_BOOK_AUDIO_CATALOG = "from_book_audio_catalog";
    public static final String FROM_H5 = "from_h5";

    public static final int LISTEN_TYPE_TTS = 1;
    public static final int LISTEN_TYPE_AUDIO = 2;

    /**
     * Created lazily by cancelIdleTimer; its message 1 clears the keep-screen-on flag.
     * keepScreenOnWithTimeout posts to it, so cancelIdleTimer has to run before any post.
     */
    private BookReadListenActivity.ReadListenHandler idleHandler;
    private IBook book;
    /**
     * Web chapter used for type 5 books, read from the chapter extra or set by onClickReaderMode;
     * createReadFragment builds a web reader from it.
     */
    private WebChapter chapter;
    /**
     * Kept as a field so showReadFragment can dismiss it when a non-web book is opened while it is
     * still up.
     */
    private CodeTransferDialog protocolDialog;
    /**
     * Intent extras, or the saved bundle after recreation; onSaveInstanceState copies all of it
     * into the outgoing state so restoreFromBundle finds book and action type again.
     */
    private Bundle extras;
    private int actionType;
    /**
     * The from extra of the latest intent. finish checks it for FROM_BOOKSHELF, onNewIntent uses
     * it to decide whether to refresh, and showListenFragment overwrites it only with
     * FROM_READ_BOTTOM_BUTTON.
     */
    private String fromSource;
    private BookReadFragment readFragment;
    private BookListenFragment listenFragment;
    private WebSearchFragment webSearchFragment;
    /**
     * Current text chapter index. readIntentExtras resets it to 1 when
     * TextChapter.isValidChapterIndex rejects it, and setCurrentChapter sets it to -1 when a
     * chapter's index string does not parse.
     */
    private int chapterIndex;
    private ICatalog catalog;
    /**
     * Chapters currently queued for listening; the catalog provider hands this list to the listen
     * fragment, and stopPlayerIfNotMatch clears it to null when it stops playback.
     */
    private List<IChapter> chapterList;
    private FragmentManager fragmentManager;
    private IChapter currentChapter;
    /**
     * The fragment now on screen. Key handling, broadcasts, back handling and statistics all
     * branch on identity comparisons between it and the three fragment fields.
     */
    private BaseReadingFragment currentFragment;
    /**
     * Intent of the last activity started from here; onPause passes it to the stats presenter as
     * the page being opened, and onResume resets it to null.
     */
    private Intent lastIntent;
    /**
     * Reused across end-of-book tips so repeated broadcasts show one dialog instead of stacking
     * new ones.
     */
    private AlertDialog lastChapterDialog;
    /**
     * Passed to the listen fragment with every setBookAndChapter call.
     */
    private int playerTransaction;
    /**
     * Offset inside the chapter where reading opens; normally the progress offset, but 0 for audio
     * catalog and download completion entries on non-EPub books.
     */
    private int pageStart;
    /**
     * Statistics page path. Each switch between reading and listening appends "|" plus the new
     * page name, so it grows with every switch within this activity.
     */
    private String pagePath;
    public boolean alreadyShowCopyrightTips = false;

    /**
     * Opens the search mode. Caller extras are added first, so the keyword and action type written
     * afterwards win over keys of the same name; a blank keyword leaves KEY_URL unset. A
     * non-activity context gets FLAG_ACTIVITY_NEW_TASK, which Android needs to start an activity
     * from outside one.
     */
    public static void webSearch(Context context, String keyword, Bundle extras) {
        Intent intent = new Intent(context, BookReadListenActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (StringUtils.isNotBlank(keyword)) {
            intent.putExtra(KEY_URL, keyword);
        }
        intent.putExtra(KEY_ACTION_TYPE, ACTION_TYPE_WEB_SEARCH);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The bookmark's chapter index and offset go straight into startReadPage; an index below 1
     * there falls back to the shelf copy's saved position.
     */
    public static void readBookFromBookmark(Context context, IBook book, Bookmark bookmark, Bundle extras) {
        startReadPage(context, book, bookmark.getChapterIndex(), bookmark.getOffset(), FROM_BOOKMARK_LIST, extras);
    }

    public static void readBookFromTextCatalog(Context context, IBook book, int chapterIndex, int chapterOffset, Bundle extras) {
        startReadPage(context, book, chapterIndex, chapterOffset, FROM_BOOK_TEXT_CATALOG, extras);
    }

    /**
     * Passes chapter 0, so startReadPage resumes from the shelf copy's position when the book is
     * on the shelf and otherwise opens chapter 1.
     */
    public static void readBookFromLocalSdcard(Context context, IBook book, Bundle extras) {
        readBook(context, book, FROM_SDCARD_SCAN_LIST, extras);
    }

    /**
     * Starts synchronously, unlike the executor-based launchers, and writes no progress. Caller
     * extras are added after book, chapter, action and from, so keys of the same name in extras
     * replace them.
     */
    public static void enterReaderModeFromWeb(Context context, WebBook book, WebChapter chapter, Bundle extras) {
        Intent intent = new Intent(context, BookReadListenActivity.class);
        intent.putExtra(KEY_BOOK, book);
        intent.putExtra("chapter", chapter);
        intent.putExtra(KEY_ACTION_TYPE, ACTION_TYPE_READ);
        intent.putExtra(KEY_FROM, FROM_WEB_PAGE);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Here chapterIndex is a web chapter url string; it goes into KEY_URL and into the progress
     * url. On the executor thread the progress is set to read type READ with offset 0 and the
     * server time, and the book is saved through ShelfManager before the activity is started from
     * the completion callback.
     */
    public static void readWebBookFromCatalog(final Context context, final IBook book, final String chapterIndex, final Bundle extras) {
        CommonExecutor.execute(new CommonExecutor.ReturnTask() {
            @Override
            public Object run() throws Exception {
                return buildIntent();
            }

            @Override
            public String getTaskName() {
                return "BookReadListenActivity-readWebBookFromCatalog";
            }

            public Intent buildIntent() {
                Intent intent = new Intent(context, BookReadListenActivity.class);
                intent.putExtra(KEY_BOOK, book);
                intent.putExtra(KEY_URL, chapterIndex);
                intent.putExtra(KEY_ACTION_TYPE, ACTION_TYPE_READ);
                intent.putExtra(KEY_FROM, FROM_BOOK_TEXT_CATALOG);
                if (extras != null) {
                    intent.putExtras(extras);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                IBookProgress progress = book.getProgress();
                progress.setReadType(Book.BOOK_READ_TYPE_READ);
                progress.setUrl(chapterIndex);
                progress.setLastReadChapterOffset(0);
                progress.setLastReadTime(DateTimeUtil.getServerTime());
                book.setProgress(progress);
                // subscribe starts the shelf update without waiting for it; the intent is returned
                // regardless of how the update ends.
                ShelfManager.getInstance().updateBook(book).subscribe();
                return intent;
            }
        }, new CommonExecutor.OnExecuteCompleteListener2() {
            @Override
            public void onExecuteComplete(boolean success, Object result, Throwable throwable) {
                startIntent(success, (Intent) result, throwable);
            }

            // A failed build is dropped without starting anything.
            public void startIntent(boolean success, Intent intent, Throwable throwable) {
                if (!success || intent == null) {
                    return;
                }
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                // The slide-up transition can be set only on an activity context, so other
                // contexts start with the default animation.
                if (context instanceof Activity) {
                    ((Activity) context).overridePendingTransition(R.anim.enter_from_bottom_anim, R.anim.activity_none);
                }
            }
        });
    }

    public static void readBook(Context context, IBook book, int chapterIndex, String from, Bundle extras) {
        startReadPage(context, book, chapterIndex, 0, from, extras);
    }

    public static void readBook(Context context, IBook book, String from, Bundle extras) {
        readBook(context, book, 0, from, extras);
    }

    /**
     * Resolves the starting position on a background thread, then starts the activity. An index
     * below 1 means resume: the shelf copy's last chapter and offset are used, then both are
     * clamped. Example: index 0 with shelf progress at chapter 7, offset 120 gives 7 and 120; a
     * book not on the shelf gives chapter 1, offset 0; an offset of -5 becomes 0. Only the chapter
     * index goes into the intent; the offset is written to the book's progress.
     */
    private static void startReadPage(final Context context, final IBook book, final int chapterIndex, final int chapterOffset, final String from, final Bundle bundle) {
        // A null book starts nothing; the toast appears only when logging is enabled.
        if (book == null) {
            if (Logging.isEnabled()) {
                HMToast.show(context, "book is null", 2);
            }
            return;
        }
        CommonExecutor.execute(new CommonExecutor.ReturnTask() {
            @Override
            public Object run() throws Exception {
                return buildIntent();
            }

            @Override
            public String getTaskName() {
                return "BookReadListenActivity-readBook";
            }

            public Intent buildIntent() {
                int chapterIndex0 = chapterIndex;
                int chapterOffset0 = chapterOffset;
                if (chapterIndex0 < 1) {
                    IBook shelfBook = ShelfManager.getInstance().findOnShelf(book);
                    if (shelfBook != null) {
                        chapterIndex0 = shelfBook.getProgress().getLastReadChapterIndex();
                        chapterOffset0 = shelfBook.getProgress().getLastReadChapterOffset();
                    }
                }
                // Clamped after the shelf lookup because the shelf copy's own progress can also be
                // below 1.
                if (chapterIndex0 < 1) {
                    chapterIndex0 = 1;
                }
                if (chapterOffset0 < 0) {
                    chapterOffset0 = 0;
                }
                Intent intent = new Intent(context, BookReadListenActivity.class);
                intent.putExtra(KEY_BOOK, book);
                intent.putExtra(KEY_TEXT_CHAPTER_INDEX, chapterIndex0);
                intent.putExtra(KEY_ACTION_TYPE, ACTION_TYPE_READ);
                intent.putExtra(KEY_FROM, from);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Web books keep their url-based progress; every other book gets a fresh
                // BookProgress with read type READ and the server time, saved through
                // ShelfManager.
                if (!(book instanceof WebBook)) {
                    BookProgress progress = new BookProgress(book.getBookId(), chapterIndex0, chapterOffset0, Book.BOOK_READ_TYPE_READ, DateTimeUtil.getServerTime());
                    book.setProgress(progress);
                    ShelfManager.getInstance().updateBookProgress(book).subscribe();
                }
                return intent;
            }
        }, new CommonExecutor.OnExecuteCompleteListener2() {
            @Override
            public void onExecuteComplete(boolean success, Object result, Throwable throwable) {
                startIntent(success, (Intent) result, throwable);
            }

            public void startIntent(boolean success, Intent intent, Throwable throwable) {
                // A null intent ends the launch; the failure is reported and logged only in debug
                // builds.
                if (intent == null) {
                    if (throwable != null && IflyHelper.isDebug()) {
                        ExceptionHandler.report("error.activity", throwable);
                        Logging.d("BookReadListenActivity", "启动看书/听书界面失败：", throwable);
                    }
                    return;
                }
                // Shelf launches use startActivityForResult with
                // GO_TO_BOOK_READ_LISTEN_REQUEST_CODE so finish can return RESULT_OK; with a
                // non-activity context nothing is started on this branch.
                if (FROM_BOOKSHELF.equals(from)) {
                    if (context instanceof Activity) {
                        ((Activity) context).startActivityForResult(intent, GO_TO_BOOK_READ_LISTEN_REQUEST_CODE);
                    }
                } else {
                    if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                }
                if (context instanceof Activity) {
                    ((Activity) context).overridePendingTransition(R.anim.enter_from_bottom_anim, R.anim.activity_none);
                }
            }
        });
    }

    public static void listenBook(Context context, IBook book, String from, Bundle extras) {
        listenBook(context, book, 0, from, extras);
    }

    public static void listenBook(Context context, IBook book, int chapterIndex, String from, Bundle extras) {
        listenBook(context, book, chapterIndex, 0, from, extras);
    }

    /**
     * Same position resolution as startReadPage, but the action is LISTEN and the existing
     * progress object is updated in place with read type TTS, web books included. Example: index
     * -3 and offset -1 for a book not on the shelf give chapter 1 and offset 0, both stored in the
     * progress and the chapter in the intent.
     */
    public static void listenBook(final Context context, final IBook book, final int chapterIndex, final int chapterOffset, final String from, final Bundle extras) {
        if (book == null) {
            if (Logging.isEnabled()) {
                HMToast.show(context, "book is null", 2);
            }
            return;
        }
        CommonExecutor.execute(new CommonExecutor.ReturnTask() {
            @Override
            public Object run() throws Exception {
                return buildIntent();
            }

            @Override
            public String getTaskName() {
                return "BookReadListenActivity-listenBook";
            }

            public Intent buildIntent() {
                int chapterIndex0 = chapterIndex;
                int chapterOffset0 = chapterOffset;
                if (chapterIndex0 < 1) {
                    IBook shelfBook = ShelfManager.getInstance().findOnShelf(book);
                    if (shelfBook != null) {
                        chapterIndex0 = shelfBook.getProgress().getLastReadChapterIndex();
                        chapterOffset0 = shelfBook.getProgress().getLastReadChapterOffset();
                    }
                }

                // The clamped values are kept apart from chapterIndex0 and chapterOffset0; only
                // the clamped ones reach the intent and the progress.
                int chapterIndex1 = chapterIndex0;
                if (chapterIndex1 < 1) {
                    chapterIndex1 = 1;
                }
                int chapterOffset1 = chapterOffset0;
                if (chapterOffset1 < 0) {
                    chapterOffset1 = 0;
                }
                Intent intent = new Intent(context, BookReadListenActivity.class);
                intent.putExtra(KEY_BOOK, book);
                intent.putExtra(KEY_TEXT_CHAPTER_INDEX, chapterIndex1);
                intent.putExtra(KEY_ACTION_TYPE, ACTION_TYPE_LISTEN);
                intent.putExtra(KEY_FROM, from);

                if (extras != null) {
                    intent.putExtras(extras);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                IBookProgress progress = book.getProgress();
                progress.setReadType(Book.BOOK_READ_TYPE_TTS);
                progress.setLastReadChapterIndex(chapterIndex1);
                progress.setLastReadChapterOffset(chapterOffset1);
                progress.setLastReadTime(DateTimeUtil.getServerTime());
                book.setProgress(progress);
                ShelfManager.getInstance().updateBook(book).subscribe();
                return intent;
            }
        }, new CommonExecutor.OnExecuteCompleteListener2() {
            @Override
            public void onExecuteComplete(boolean success, Object result, Throwable throwable) {
                startIntent(success, (Intent) result, throwable);
            }

            public void startIntent(boolean success, Intent intent, Throwable throwable) {
                if (!success) {
                    return;
                }
                // As in startReadPage, shelf launches need an activity context to start for a
                // result.
                if (FROM_BOOKSHELF.equals(from)) {
                    if (context instanceof Activity) {
                        ((Activity) context).startActivityForResult(intent, GO_TO_BOOK_READ_LISTEN_REQUEST_CODE);
                    }
                } else {
                    if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                }
                if (context instanceof Activity) {
                    ((Activity) context).overridePendingTransition(R.anim.enter_from_bottom_anim, R.anim.activity_none);
                }
            }
        });
    }

    /**
     * Listening counterpart of readWebBookFromCatalog: chapterIndex is a url, stored with offset 0
     * and read type TTS, and the launch is tagged FROM_BOOK_AUDIO_CATALOG, which makes
     * stopPlayerIfNotMatch stop current playback for a type 5 book and move its progress to that
     * url.
     */
    public static void listenWebBookFromCatalog(final Context context, final IBook book, final String chapterIndex, final Bundle extras) {
        CommonExecutor.execute(new CommonExecutor.ReturnTask() {
            @Override
            public Object run() throws Exception {
                return buildIntent();
            }

            @Override
            public String getTaskName() {
                return "BookReadListenActivity-listenWebBookFromCatalog";
            }

            public Intent buildIntent() {
                Intent intent = new Intent(context, BookReadListenActivity.class);
                intent.putExtra(KEY_BOOK, book);
                intent.putExtra(KEY_URL, chapterIndex);
                intent.putExtra(KEY_ACTION_TYPE, ACTION_TYPE_LISTEN);
                intent.putExtra(KEY_FROM, FROM_BOOK_AUDIO_CATALOG);

                if (extras != null) {
                    intent.putExtras(extras);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                IBookProgress progress = book.getProgress();
                progress.setReadType(Book.BOOK_READ_TYPE_TTS);
                progress.setUrl(chapterIndex);
                progress.setLastReadChapterOffset(0);
                progress.setLastReadTime(DateTimeUtil.getServerTime());
                book.setProgress(progress);
                ShelfManager.getInstance().updateBook(book).subscribe();
                return intent;
            }
        }, new CommonExecutor.OnExecuteCompleteListener2() {
            @Override
            public void onExecuteComplete(boolean success, Object result, Throwable throwable) {
                startIntent(success, (Intent) result, throwable);
            }

            public void startIntent(boolean success, Intent intent, Throwable throwable) {
                if (!success || intent == null) {
                    return;
                }
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                if (context instanceof Activity) {
                    ((Activity) context).overridePendingTransition(R.anim.enter_from_bottom_anim, R.anim.activity_none);
                }
            }
        });
    }

    /**
     * Builds an intent aimed at NotificationToListenActivity with listen action and
     * FROM_NOTIFICATION; it is returned for the caller to use, not started here.
     */
    public static Intent buildNotificationIntent(Context context, IBook book) {
        Intent intent = new Intent(context, NotificationToListenActivity.class);
        intent.putExtra(KEY_BOOK, book);
        intent.putExtra(KEY_ACTION_TYPE, ACTION_TYPE_LISTEN);
        intent.putExtra(KEY_FROM, FROM_NOTIFICATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    /**
     * Reading counterpart of buildNotificationIntent, aimed at NotificationToReadActivity.
     */
    public static Intent buildReadNotificationIntent(Context context, IBook book) {
        Intent intent = new Intent(context, NotificationToReadActivity.class);
        intent.putExtra(KEY_BOOK, book);
        intent.putExtra(KEY_ACTION_TYPE, ACTION_TYPE_READ);
        intent.putExtra(KEY_FROM, FROM_NOTIFICATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    /**
     * Called by the search fragment to show a web chapter in the reader. Playback in state 3, 4 or
     * 5 is paused first, the web book and chapter become current, and the read fragment opens.
     * Until the code transfer protocol has been agreed, a dialog is shown over it: exit returns to
     * the search page, continue stores agreement so the dialog is not shown again.
     */
    @Override
    public void onClickReaderMode(WebBook book, WebChapter chapter) {
        PlayerService player = HMApp.getPlayer();
        if (player != null && NumberUtils.isIn(player.getState(), 3, 4, 5)) {
            player.pause();
        }
        this.book = book;
        this.chapter = chapter;
        // Runs after book is replaced, so the player is compared against the new web book; the
        // intent only supplies the from and chapter extras.
        stopPlayerIfNotMatch(getIntent());
        BookInfo bookInfo = new BookInfo();
        bookInfo.book = book;
        bookInfo.mChapter = chapter;
        boolean protocolAgree = BookConfig.getInstance().getBoolean("is.code.transfer.protocol.agree", false);
        if (!protocolAgree) {
            protocolDialog = new CodeTransferDialog(this);
            protocolDialog.setListener(new CodeTransferDialog.ProtocolListener() {
                @Override
                public void onExit() {
                    showWebSearchFromRead();
                }

                @Override
                public void onContinue() {
                    BookConfig.getInstance().putBooleanAsync("is.code.transfer.protocol.agree", true);
                }
            });
            protocolDialog.show();
        }
        // Runs whether or not the dialog is shown; logSrc ACTION_TYPE_WEB_SEARCH makes
        // gotoReadBook rewrite the from extra of the intent.
        gotoReadBook(bookInfo, ACTION_TYPE_WEB_SEARCH, true);
    }

    @Override
    public boolean isSupportFullSkin() {
        return true;
    }

    @Override
    public boolean isSupportCoverSkin() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each activity instance opens a new player transaction; the play state it gets decides
        // whether entries that follow the player's state start playing.
        playerTransaction = PlayerService.newTransaction();
        // ReadConfig is initialised before the layout so fragments created below can read it.
        ReadConfig.init(this);
        setContentView(R.layout.activity_book_read_listen);
        fragmentManager = getSupportFragmentManager();
        requestStoragePermission();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        // Sets the crash marker early; it is cleared again in onDestroy or when this activity
        // starts another page other than BuyActivity.
        addReadListenMemory();
        // After recreation the saved bundle stands in for the intent extras; restoreFromBundle
        // reads only the book and the action type from it.
        if (savedInstanceState != null) {
            extras = savedInstanceState;
            restoreFromBundle(savedInstanceState);
        } else {
            extras = getIntent().getExtras();
            readIntentExtras(getIntent());
        }
        // A book marked off the shelf gets a non-cancelable dialog whose button finishes the
        // activity.
        showOffShelfDialog();

        pagePath = getPagePath();
        Intent intent = getIntent();
        if (actionType == ACTION_TYPE_READ) {
            stopPlayerIfNotMatch(intent);
            // A web book whose progress read type is 4, which showWebSearchForUrl writes, or that
            // is a dynamic plate, reopens in the search page instead of the reader; no stats
            // create event is sent on that branch.
            if (book instanceof WebBook && (book.getProgress().getReadType() == 4 || ((WebBook) book).isDynamicPlate())) {
                showWebSearchForWebBook(intent);
            } else {
                applyOrientation();
                showReadFragment(null, 0, false);
                ReadListenStatsPresenter.getInstance().onActivityCreate(this, pagePath, book, actionType == ACTION_TYPE_READ, getIntent().getExtras());
            }
        } else if (actionType == ACTION_TYPE_LISTEN) {
            stopPlayerIfNotMatch(intent);
            showListenFragment(null, intent.getStringExtra(KEY_FROM), 0);
            ReadListenStatsPresenter.getInstance().onActivityCreate(this, pagePath, book, actionType == ACTION_TYPE_READ, getIntent().getExtras());
        } else if (actionType == ACTION_TYPE_WEB_SEARCH) {
            showWebSearchFragment(intent);
        }
        // Gives the page path to whichever fragment was just created; after a search start neither
        // exists and nothing is set.
        if (readFragment != null) {
            readFragment.tag = pagePath;
        } else if (listenFragment != null) {
            listenFragment.fromPage = pagePath;
        }
        registerReceivers();
        // Records the starting mode next to the crash marker so a later crash can be attributed to
        // reading or listening.
        saveReadOrListen(actionType == ACTION_TYPE_READ);
        if (actionType == ACTION_TYPE_READ) {
            keepScreenOnWithTimeout();
        }
    }

    private void openWebSearch(Intent intent) {
        showWebSearchFragment(intent);
    }

    /**
     * Creates the search fragment once, passing the KEY_URL value when present, hides a visible
     * read or listen fragment after calling its onFragmentHide, and adds or shows the search
     * fragment under tag search. commitAllowingStateLoss lets the switch happen after state has
     * been saved, at the cost of losing it if the activity is recreated.
     */
    private void showWebSearchFragment(Intent intent) {
        Logging.d("djtang", "展示mWebSearchFragment");
        setPortraitOrientation();
        setStatusBarStatus(false);
        String url = intent.getStringExtra(KEY_URL);
        boolean hasSearchAdded = webSearchFragment != null;
        if (webSearchFragment == null) {
            if (StringUtils.isBlank(url)) {
                webSearchFragment = WebSearchFragment.newInstance(intent);
            } else {
                webSearchFragment = WebSearchFragment.newInstance(intent, url);
            }
        }
        webSearchFragment.setReaderModeListener(this);
        FragmentTransaction fgTrans = fragmentManager.beginTransaction();
        if (listenFragment != null && listenFragment.isVisible()) {
            listenFragment.onFragmentHide();
            fgTrans.hide(listenFragment);
        }
        if (readFragment != null && readFragment.isVisible()) {
            readFragment.onFragmentHide();
            fgTrans.hide(readFragment);
        }
        if (hasSearchAdded) {
            Logging.d("djtang", "mWebSearchFragment之前已经添加到布局中，无需再次添加");
            fgTrans.show(webSearchFragment);
        } else {
            Logging.d("djtang", "mWebSearchFragment加入到布局中");
            fgTrans.add(R.id.fragment_container_web_search, webSearchFragment, "search");
        }
        fgTrans.commitAllowingStateLoss();
        currentFragment = webSearchFragment;
    }

    /**
     * Used by the protocol dialog's exit button: swaps the read fragment for the search fragment
     * that opened reader mode, without calling onFragmentHide. Both fields must be set, as they
     * are after onClickReaderMode.
     */
    private void showWebSearchFromRead() {
        setPortraitOrientation();
        setStatusBarStatus(false);
        FragmentTransaction fgTrans = fragmentManager.beginTransaction();
        fgTrans.hide(readFragment).show(webSearchFragment);
        fgTrans.commitAllowingStateLoss();
        currentFragment = webSearchFragment;
    }

    /**
     * Reuses a fragment the manager already holds under tag search, for example one retained
     * across recreation, and otherwise builds one for the current web book.
     */
    private void showWebSearchForWebBook(Intent intent) {
        setPortraitOrientation();
        setStatusBarStatus(false);
        boolean hasSearchAdded;
        webSearchFragment = (WebSearchFragment) fragmentManager.findFragmentByTag("search");
        hasSearchAdded = webSearchFragment != null;
        if (webSearchFragment == null) {
            webSearchFragment = WebSearchFragment.newInstance(intent, (WebBook) book);
        }
        webSearchFragment.setReaderModeListener(this);
        FragmentTransaction fgTrans = fragmentManager.beginTransaction();
        if (hasSearchAdded) {
            Logging.d("djtang", "mWebSearchFragment之前已经添加到布局中，无需再次添加");
            fgTrans.show(webSearchFragment);
        } else {
            Logging.d("djtang", "mWebSearchFragment加入到布局中");
            fgTrans.add(R.id.fragment_container_web_search, webSearchFragment, "search");
        }
        fgTrans.commitAllowingStateLoss();
        currentFragment = webSearchFragment;
    }

    /**
     * Returns true after stepping back inside the search page when it has web history, bringing
     * that page forward first. Otherwise returns false having changed only orientation and status
     * bar, and the caller finishes. onBackPressed and the read fragment's canExit both rely on
     * this.
     */
    private boolean handleSearchBack() {
        setPortraitOrientation();
        setStatusBarStatus(false);
        if (webSearchFragment != null && webSearchFragment.canGoBack()) {
            FragmentTransaction fgTrans = fragmentManager.beginTransaction();
            fgTrans.hide(currentFragment).show(webSearchFragment);
            fgTrans.commitAllowingStateLoss();
            currentFragment = webSearchFragment;
            webSearchFragment.handleBackEvent();
            return true;
        }
        return false;
    }

    /**
     * Leaves the reader for the search page at a web chapter url, then records read type 4, the
     * url and the server time in the current book's progress and saves it through BookConfigStore.
     * That read type is what onCreate checks to reopen such a web book in the search page. The
     * progress written is that of this.book, not of the book argument.
     */
    @SuppressLint("CheckResult")
    private void showWebSearchForUrl(WebBook book, String url) {
        setPortraitOrientation();
        setStatusBarStatus(false);
        FragmentTransaction fgtTrans = fragmentManager.beginTransaction();
        webSearchFragment = (WebSearchFragment) fragmentManager.findFragmentByTag("search");
        if (webSearchFragment == null) {
            webSearchFragment = WebSearchFragment.newInstance(null, book);
            webSearchFragment.setReaderModeListener(this);
            fgtTrans.add(R.id.fragment_container_web_search, webSearchFragment, "search");
        } else {
            // An existing fragment is pointed at the url with loadKeyword; a new one is built from
            // the book argument.
            webSearchFragment.loadKeyword(url);
        }
        fgtTrans.hide(currentFragment).show(webSearchFragment);
        fgtTrans.commitAllowingStateLoss();
        currentFragment = webSearchFragment;
        IBookProgress progress = this.book.getProgress();
        progress.setReadType(4);
        progress.setUrl(url);
        progress.setLastReadTime(DateTimeUtil.getServerTime());
        progress.setBookId(this.book.getBookId());
        this.book.setProgress(progress);
        BookConfigStore.getInstance().saveBook(this.book);
    }

    /**
     * Both receivers listen through LocalBroadcastManager, so only broadcasts sent in this process
     * through it arrive; onDestroy unregisters both.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.load.anchor.failed");
        filter.addAction("action.play.chapter");
        filter.addAction("action.no.next.chapter");
        filter.addAction("action.no.prev.chapter");
        LocalBroadcastManager.getInstance(this).registerReceiver(chapterReceiver, filter);
        if (sentenceReceiver != null) {
            IntentFilter sentenceFilter = new IntentFilter();
            sentenceFilter.addAction("action.progress.sentence");
            LocalBroadcastManager.getInstance(this).registerReceiver(sentenceReceiver, sentenceFilter);
        }
    }

    /**
     * Overridden with an empty body so the base implementation is not run; each mode sets the
     * status bar through setStatusBarStatus instead.
     */
    @Override
    protected void setImmersiveStatusBar() {

    }

    /**
     * Handles a relaunch into the running instance. Any search fragment is reset and removed
     * first, so a search intent gets a fresh one. For a book intent the screen is refreshed unless
     * nothing changed: the same text book (type 1 or 2) at the same chapter and action, not from
     * the bookmark list or audio catalog, is left as shown. Otherwise the fields are reloaded, the
     * off-shelf check and player check run again, and the read or listen fragment is shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (webSearchFragment != null) {
            webSearchFragment.reset();
            fragmentManager.beginTransaction().remove(webSearchFragment).commitAllowingStateLoss();
            webSearchFragment = null;
        }
        extras = intent.getExtras();
        // Local variable shadowing the field; the field changes only when readIntentExtras runs
        // below.
        int actionType = intent.getIntExtra(KEY_ACTION_TYPE, ACTION_TYPE_LISTEN);
        if (actionType == BookReadListenActivity.ACTION_TYPE_WEB_SEARCH) {
            openWebSearch(intent);
        } else {
            IBook book = (IBook) intent.getSerializableExtra(KEY_BOOK);
            IBookProgress progress = book.getProgress();
            Logging.d("BookReadListenActivity", "onNewIntent: " + progress);
            // The chapter index extra falls back to the progress's last chapter, or to 1 when the
            // book has no progress.
            int lastReadChapterIndex = progress != null ? progress.getLastReadChapterIndex() : 1;
            boolean isTextBook = NumberUtils.isIn(book.getType(), 1, 2);
            int chapterIndex = intent.getIntExtra(KEY_TEXT_CHAPTER_INDEX, lastReadChapterIndex);
            // fromSource is updated before the comparison, so the bookmark and audio catalog
            // checks use the new intent's from value.
            this.fromSource = intent.getStringExtra(KEY_FROM);
            // Same book, chapter and mode as already shown: nothing to refresh
            if (this.book != null && this.book.getBookId() != null && this.book.getBookId().equals(book.getBookId())
                    && this.chapterIndex == chapterIndex && this.actionType == actionType
                    && !FROM_BOOKMARK_LIST.equals(this.fromSource)
                    && !FROM_BOOK_AUDIO_CATALOG.equals(this.fromSource) && isTextBook) {
                Logging.d("djtang", "传递进来的书籍和章节index一样，无须刷新界面");
            } else {
                readIntentExtras(intent);
                showOffShelfDialog();
                Logging.d("BookReadListenActivity", "before stopPlayerIfNoXXX: " + progress);
                stopPlayerIfNotMatch(intent);
                Logging.d("BookReadListenActivity", "after stopPlayerIfNoXXX: " + book.getProgress());
                ReadListenStatsPresenter.getInstance().onActivityNewIntent(this, book, actionType == ACTION_TYPE_READ, pagePath, getIntent().getExtras());
                if (actionType == ACTION_TYPE_READ) {
                    BookInfo bookInfo = new BookInfo();
                    bookInfo.book = book;
                    bookInfo.chapterIndex = chapterIndex;
                    bookInfo.pageStart = pageStart;
                    applyOrientation();
                    showReadFragment(bookInfo, 0, false);
                } else {
                    // For listening, the progress is moved to the requested chapter before the
                    // fragment opens; text books also restart at offset 0, other types keep their
                    // offset.
                    IBookProgress progress1 = book.getProgress();
                    progress1.setLastReadChapterIndex(chapterIndex);
                    if (isTextBook) {
                        progress1.setLastReadChapterOffset(0);
                    }
                    book.setProgress(progress1);
                    BookInfo bookInfo = new BookInfo();
                    bookInfo.book = book;
                    bookInfo.chapterIndex = chapterIndex;
                    bookInfo.pageStart = 0;
                    showListenFragment(bookInfo, intent.getStringExtra(KEY_FROM), 0);
                }
            }
        }
    }

    /**
     * Forwards the play chapter broadcast to the listen fragment even when it is hidden.
     */
    private void onPlayChapterIntent(Intent intent) {
        if (listenFragment != null) {
            listenFragment.onPlayProgress(intent);
        }
    }

    /**
     * Routes sentence progress to the fragment on screen: the listen fragment gets the percent as
     * a float, the time position from listen offset and text length, and the whole intent; the
     * read fragment gets the intent to mark the playing range. Missing extras count as 0, and a
     * fragment that is not added is skipped.
     */
    private void onSentenceProgress(Intent intent) {
        if (currentFragment == null) {
            return;
        }
        if (currentFragment == listenFragment && listenFragment.isAdded()) {
            int percent = intent.getIntExtra("player.percent", 0);
            listenFragment.updateProgress((float) percent);
            listenFragment.updatePlayPauseButton();
            int listenOffset = intent.getIntExtra("sentence.listen.offset", 0);
            int playTextLength = intent.getIntExtra("play.text.length", 0);
            listenFragment.updateTimeProgress(listenOffset, playTextLength);
            listenFragment.handleIntent(intent);
        } else if (currentFragment == readFragment && readFragment.isAdded()) {
            readFragment.setPlayingRange(intent);
        }
    }

    /**
     * Finds the lyric line for a play offset: AudioLrc.binarySearchLrcIndex gives its index, and
     * ListUtils.getItem reads that index from lrcItemList.
     */
    public static AudioLrc.LrcItem binarySearchLrcItem(int offset, AudioLrc audioLrc) {
        int desIndex = AudioLrc.binarySearchLrcIndex(offset, audioLrc);
        return ListUtils.getItem(audioLrc.lrcItemList, desIndex);
    }

    /**
     * Only the visible read or listen fragment hears player state changes; the search fragment
     * gets none.
     */
    @Override
    protected void onPlayStateChanged(int playerState) {
        if (readFragment != null && currentFragment == readFragment) {
            readFragment.onPlayerStateChanged(playerState);
        } else if (currentFragment == listenFragment && listenFragment != null) {
            listenFragment.updatePlayState(playerState);
        }
    }

    /**
     * Asks for external storage write access on each creation while it is not granted, with
     * request code 2.
     */
    private void requestStoragePermission() {
        int selfPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (selfPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
    }

    /**
     * Crash marker: set true when the activity is created, so a true value read later means the
     * read or listen page went away without clearReadListenMemory running.
     */
    public static void addReadListenMemory() {
        PreferenceUtils.getInstance().putBoolean("key.read.listen.crash.memory", true);
    }


    /**
     * Resets the marker with a delay of 30 posted onto the UI thread through Dispatch.
     */
    public static void clearReadListenMemory() {
        Dispatch.getInstance().postDelayedByUIThread(new Runnable() {
            @Override
            public void run() {
                PreferenceUtils.getInstance().putBoolean("key.read.listen.crash.memory", false);
            }
        }, 30);
    }

    public static boolean isCrashedWhenReadOrListen() {
        return PreferenceUtils.getInstance().getBoolean("key.read.listen.crash.memory", false);
    }

    /**
     * Stores true for reading and false for listening, asynchronously; isCrashByRead reads it back
     * to tell which mode was active.
     */
    public static void saveReadOrListen(boolean isRead) {
        PreferenceUtils.getInstance().putBooleanAsync("key.read.listen.crash.memory.type", isRead);
    }

    public static boolean isCrashByRead() {
        return PreferenceUtils.getInstance().getBoolean("key.read.listen.crash.memory.type");
    }

    /**
     * Each navigation away clears the crash marker unless the target is BuyActivity, and remembers
     * the intent for the pause statistics.
     */
    @Override
    public void startActivity(Intent intent) {
        clearMemoryUnlessBuying(intent);
        lastIntent = intent;
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        clearMemoryUnlessBuying(intent);
        lastIntent = intent;
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * The target class name comes from ReadListenStatsPresenter.getComponentClassName; a blank
     * name counts as not buying, so the marker is cleared.
     */
    private void clearMemoryUnlessBuying(Intent intent) {
        String nextPage = ReadListenStatsPresenter.getComponentClassName(intent);
        if (!StringUtils.isBlank(nextPage) && BuyActivity.class.getName().equals(nextPage)) {
            return;
        }
        clearReadListenMemory();
    }

    /**
     * Falls back to chapter 1 when the book has no progress; getReadChapterOffset falls back to 0
     * likewise.
     */
    private int getReadChapterIndex() {
        IBookProgress progress = book.getProgress();
        if (progress == null) {
            return 1;
        }
        return progress.getLastReadChapterIndex();
    }

    private int getReadChapterOffset() {
        IBookProgress progress = book.getProgress();
        if (progress == null) {
            return 0;
        }
        return progress.getLastReadChapterOffset();
    }

    /**
     * Changes only the in-memory progress of the current book, setting read type READ; nothing is
     * persisted here, and a book without progress is left alone.
     */
    private void saveReadProgress(int chapterIndex, int chapterOffset) {
        IBookProgress progress = book.getProgress();
        if (progress != null) {
            progress.setLastReadChapterIndex(chapterIndex);
            progress.setLastReadChapterOffset(chapterOffset);
            progress.setReadType(Book.BOOK_READ_TYPE_READ);
        }
    }

    /**
     * Loads action type, book, chapter and offset from an intent into the fields. A null book is
     * logged and leaves chapterIndex, fromSource and pageStart as they were. Type 5 books take a
     * WebChapter from the chapter extra and keep the old chapterIndex; other books read
     * KEY_TEXT_CHAPTER_INDEX, defaulting to the saved chapter. Example: no extra and progress at
     * chapter 9 gives 9; a value rejected by isValidChapterIndex gives 1.
     */
    private void readIntentExtras(Intent intent) {
        if (intent == null) {
            return;
        }
        actionType = intent.getIntExtra(KEY_ACTION_TYPE, ACTION_TYPE_LISTEN);
        book = (IBook) intent.getSerializableExtra(KEY_BOOK);
        if (book == null) {
            Logging.e("djtang", "书籍为null");
            return;
        }
        if (5 == book.getType()) {
            chapter = (WebChapter) intent.getSerializableExtra("chapter");
        } else {
            int readChapterIndex = getReadChapterIndex();
            chapterIndex = intent.getIntExtra(KEY_TEXT_CHAPTER_INDEX, readChapterIndex);
            if (!TextChapter.isValidChapterIndex(chapterIndex)) {
                chapterIndex = 1;
            }
        }
        this.fromSource = intent.getStringExtra(KEY_FROM);

        boolean isEpub1 = BookReadListenActivity.isBookEPub(book);
        // Audio catalog and download completion entries open the chapter at its start, so
        // pageStart and the progress offset become 0; for EPub books this branch changes nothing
        // and pageStart keeps its earlier value.
        if (FROM_BOOK_AUDIO_CATALOG.equals(this.fromSource) || FROM_BOOK_DOWNLOAD_COMPLETE.equals(this.fromSource)) {
            Logging.d("BookReadListenActivity", "handleExtras3: " + book.getProgress());
            if (!isEpub1) {
                pageStart = 0;
                saveReadProgress(chapterIndex, 0);
            }
            Logging.d("BookReadListenActivity", "handleExtras4: " + book.getProgress());
        } else {
            pageStart = getReadChapterOffset();
        }
        Logging.d("BookReadListenActivity", "handleExtras5: " + book.getProgress());
    }

    /**
     * Parses the chapter's index string into chapterIndex with -1 as the fallback; a null chapter
     * leaves chapterIndex unchanged but is still passed to the listen fragment.
     */
    public void setCurrentChapter(IChapter chapter, String tip) {
        currentChapter = chapter;
        if (currentChapter != null) {
            chapterIndex = NumberUtils.parseInt(currentChapter.getChapterInfo().getChapterIndex(), -1);
        }
        if (listenFragment != null) {
            listenFragment.setCurrentChapter(chapter, "BookReadListenActivity::setCurrentChapter");
        }
    }

    /**
     * Puts the listen fragment back to idle, reports the anchor failure and toasts when asked;
     * listenFragment must be set before this runs.
     */
    private void onAnchorLoadFailed(boolean toast) {
        listenFragment.showPlayIconIdle();
        listenFragment.hideLoading();
        ExceptionHandler.report("error.listen.book", new Exception("听书异常，加载主播失败"));
        if (toast) {
            showToast("加载主播失败");
        }
    }

    /**
     * Restores only the book and action type; the other fields keep their defaults.
     */
    private void restoreFromBundle(Bundle savedInstanceState) {
        book = (IBook) savedInstanceState.getSerializable(KEY_BOOK);
        actionType = savedInstanceState.getInt(KEY_ACTION_TYPE);
    }

    /**
     * From listening, goes back to the reader when one exists, else behaves like the back key.
     */
    public void onClickListenBack(BookInfo bookInfo) {
        if (readFragment != null) {
            gotoReadBook(bookInfo, ACTION_TYPE_WEB_SEARCH, true);
        } else {
            onBackPressed();
        }
    }

    /**
     * The provider reads chapterList and catalog when called, so later changes to these fields are
     * seen by the listen fragment without re-registering.
     */
    private BookListenFragment.ChapterProvider createCatalogProvider() {
        return new BookListenFragment.ChapterProvider() {
            @Override
            public List<IChapter> getChapters() {
                return chapterList;
            }

            @Override
            public ICatalog getCatalog() {
                if (catalog != null && catalog.size() <= 0) {
                }
                return catalog;
            }
        };
    }

    /**
     * Switches to listening. The current fragment is told it is hidden and then hidden; coming
     * from another fragment, the listen page slides up and the transaction joins the back stack as
     * listen. A fragment retained under tag listen is reused and rewired; otherwise bookInfo's
     * chapter and offset are applied and a new one is created. The mode change is reported in
     * finally, so the statistics event goes out even if the switch throws.
     */
    @SuppressLint("CheckResult")
    private void showListenFragment(final BookInfo bookInfo, String from, int logSrc) {
        try {
            setPortraitOrientation();
            IChapter chapter = null;
            // Only a WebChapter in bookInfo is taken; text chapters travel through chapterIndex
            // instead.
            if (bookInfo != null && bookInfo.mChapter instanceof WebChapter) {
                chapter = bookInfo.mChapter;
            }
            setStatusBarStatus(false);
            saveReadOrListen(false);
            FragmentTransaction fgtTrans = fragmentManager.beginTransaction();
            boolean needBack = false;
            if (currentFragment != null) {
                if (currentFragment != listenFragment) {
                    needBack = true;
                    fgtTrans.setCustomAnimations(R.anim.enter_from_bottom_anim, R.anim.fragment_exit_none);
                }
                currentFragment.onFragmentHide();
                fgtTrans.hide(currentFragment);
            }

            // Set before the fragment work so later checks and statistics see listen mode.
            actionType = ACTION_TYPE_LISTEN;
            if (BookReadListenActivity.FROM_READ_BOTTOM_BUTTON.equals(from)) {
                fromSource = BookReadListenActivity.FROM_READ_BOTTOM_BUTTON;
            }
            if (listenFragment == null) {
                listenFragment = (BookListenFragment) fragmentManager.findFragmentByTag("listen");
                if (listenFragment != null) {
                    setupListenFragment(chapter, from);
                }
            }
            if (listenFragment == null) {
                if (bookInfo != null) {
                    pageStart = bookInfo.pageStart;
                    chapterIndex = bookInfo.chapterIndex;
                }
                createListenFragment(chapter, from);
                fgtTrans.add(R.id.fragment_container_listen, listenFragment, "listen");
            } else {
                fgtTrans.show(listenFragment);
                listenFragment.setBookAndChapter(book, chapter, from, playerTransaction, alreadyShowCopyrightTips);
                listenFragment.onFragmentShow();
            }
            currentFragment = listenFragment;
            if (needBack) {
                fgtTrans.addToBackStack("listen");
            }
            fgtTrans.commitAllowingStateLoss();
            // Attached after the commit, once the fragment is part of the transaction.
            if (listenFragment != null) {
                listenFragment.attachListenModelView();
            }
        } finally {
            Bundle bundle = getIntent().getExtras();
            // 3 is the listen page code, the same value getCurrentPageType returns for the listen
            // fragment.
            ReadListenStatsPresenter.getInstance().onModeChanged(3, logSrc, book, pagePath, bundle);
        }
    }

    /**
     * Switches to reading. Leaving the listen fragment, the transaction slides it down and joins
     * the back stack as read. bookInfo, when given, overrides the stored chapter and offset; its
     * book replaces the current one only when a new read fragment is created. An existing fragment
     * instead gets bookInfo through applyBookInfo, then onPlayerReady and refreshState. As in
     * showListenFragment, the mode change is reported in finally.
     */
    private void showReadFragment(final BookInfo bookInfo, int logSrc, boolean needOverlayAnim) {
        try {
            BookReadListenActivity.saveReadOrListen(true);
            FragmentTransaction fgtTrans = fragmentManager.beginTransaction();
            boolean needBack = false;
            if (currentFragment != null && currentFragment == listenFragment) {
                needBack = true;
                fgtTrans.setCustomAnimations(R.anim.fragment_exit_none, R.anim.exit_to_bottom_anim);
            }
            if (currentFragment != null) {
                currentFragment.onFragmentHide();
                fgtTrans.hide(currentFragment);
            }

            // Locals shadow the fields so a bookInfo override does not overwrite the stored
            // position.
            int pageStart = this.pageStart;
            int chapterIndex = this.chapterIndex;
            if (bookInfo != null) {
                pageStart = bookInfo.pageStart;
                chapterIndex = bookInfo.chapterIndex;
            }
            actionType = ACTION_TYPE_READ;
            setStatusBarStatus(true);
            if (readFragment == null) {
                readFragment = (BookReadFragment) fragmentManager.findFragmentByTag("read");
                if (readFragment != null) {
                    setupReadFragment();
                }
            }
            if (readFragment == null) {
                setStatusBarStatus(true);
                IBook realBook = book;
                if (bookInfo != null && bookInfo.book != null) {
                    realBook = bookInfo.book;
                    if (book != realBook) {
                        book = realBook;
                    }
                }
                createReadFragment(realBook, chapterIndex, pageStart);
                fgtTrans.add(R.id.fragment_container_read, readFragment, "read");
            } else {
                fgtTrans.show(readFragment);
                readFragment.applyBookInfo(bookInfo, false);
                readFragment.setListenMode(alreadyShowCopyrightTips);
                // Opening a non-web book closes a protocol dialog left from reader mode.
                if (bookInfo != null && bookInfo.book != null && !(bookInfo.book instanceof WebBook)) {
                    if (protocolDialog != null && protocolDialog.isShowing()) {
                        protocolDialog.dismiss();
                    }
                }
                readFragment.onPlayerReady();
                readFragment.refreshState();
            }
            if (needBack) {
                fgtTrans.addToBackStack("read");
            }
            currentFragment = readFragment;
            fgtTrans.commitAllowingStateLoss();
        } finally {
            Bundle bundle = getIntent().getExtras();
            ReadListenStatsPresenter.getInstance().onModeChanged(ACTION_TYPE_READ, logSrc, book, pagePath, bundle);
        }
    }

    /**
     * Type 5 books are built from the web chapter field, others from chapter index and offset.
     * setRetainInstance keeps the fragment across configuration changes, which is why
     * showReadFragment first looks it up by tag read.
     */
    private void createReadFragment(IBook book, int chapterIndex, int pageStart) {
        if (5 == book.getType()) {
            readFragment = BookReadFragment.newInstance((WebBook) book, chapter, getLogBundle());
        } else {
            readFragment = BookReadFragment.newInstance(book, chapterIndex, pageStart, getLogBundle());
        }
        readFragment.setRetainInstance(true);
        setupReadFragment();
    }

    /**
     * Wires the callbacks so they point at this activity instance; called for new fragments and
     * for ones found by tag.
     */
    private void setupReadFragment() {
        readFragment.setReaderListener(new BookReadFragment.ReaderListener() {

        });
        readFragment.setListenMode(alreadyShowCopyrightTips);
        readFragment.setReaderCallback(new BookReadFragment.ReaderCallback() {
            @Override
            public void onListenEntered(BookInfo bookInfo, String from) {
                if (readFragment != null) {
                    alreadyShowCopyrightTips = readFragment.copyrightExpired;
                }
                if (idleHandler != null) {
                    idleHandler.removeMessages(1);
                }
                if (listenFragment != null) {
                    pagePath = pagePath + "|" + getString(R.string.listen_book_page_name, book.getBookId());
                    listenFragment.chapterLoaded = false;
                    listenFragment.onChapterPlayed(pagePath);
                    // VIP hints stay visible only for Book instances that VipPriceCalculator
                    // reports as VIP.
                    boolean hasListenVip = book instanceof Book && VipPriceCalculator.isVipBook((Book) book);
                    if (!hasListenVip) {
                        listenFragment.hideVip();
                    }
                }
                Bundle bundle = getIntent().getExtras();
                // Written back with putExtras so the activity's intent itself carries the new from
                // value.
                if (bundle != null) {
                    bundle.putString(KEY_FROM, from);
                    getIntent().putExtras(bundle);
                }
                showListenFragment(bookInfo, from, 1);
                cancelIdleTimer();
                clearKeepScreenOn();
            }

            // Back from the reader first goes through the search page's history; returning false
            // lets the reader exit.
            @Override
            public boolean canExit() {
                return handleSearchBack();
            }

            // Both web callbacks leave the reader for the search page at the given url and record
            // it as read type 4.
            @Override
            public void onWebChapterSelected(WebBook webBook, String url) {
                showWebSearchForUrl(webBook, url);
            }

            @Override
            public void onLastWebChapter(WebBook webBook, String url) {
                showWebSearchForUrl(webBook, url);
            }
        });
    }

    /**
     * Retained like the read fragment, so showListenFragment looks it up by tag listen before
     * creating another.
     */
    private void createListenFragment(IChapter chapter, String from) {
        listenFragment = BookListenFragment.newInstance(book, from, getLogBundle());
        listenFragment.setRetainInstance(true);
        setupListenFragment(chapter, from);
    }

    /**
     * onBookInfoChanged returns to the reader. onBookInfoRemoved pauses a running player, tags the
     * intent FROM_LISTEN_READ_BTN so gotoReadBook keeps that value, and returns to the reader
     * without the overlay animation.
     */
    private void setupListenFragment(IChapter chapter, String from) {
        listenFragment.setBookInfoListener(new BookListenFragment.BookInfoListener() {
            @Override
            public void onBookInfoChanged(BookInfo bookInfo) {
                onClickListenBack(bookInfo);
            }

            @Override
            public void onBookInfoRemoved(BookInfo bookInfo) {
                final PlayerService player = HMApp.getPlayer();
                if (player != null && !player.isStopped()) {
                    player.pause();
                }
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    extras.putString(KEY_FROM, FROM_LISTEN_READ_BTN);
                    getIntent().putExtras(extras);
                }
                gotoReadBook(bookInfo, ACTION_TYPE_WEB_SEARCH, false);
            }
        });
        listenFragment.setChapterProvider(createCatalogProvider());
        listenFragment.setBookAndChapter(book, chapter, from, playerTransaction, alreadyShowCopyrightTips);
    }

    /**
     * Book types 3 and 4; isPortraitType checks the same pair to lock portrait.
     */
    public static boolean isBookEPub(IBook book) {
        return NumberUtils.isIn(book.getType(), 3, 4);
    }

    /**
     * Only false has an effect: full screen is left and a white status bar style applied; true
     * leaves the window as it is.
     */
    public void setStatusBarStatus(boolean fullScreen) {
        Window window = getWindow();
        if (!fullScreen) {
            CommonUtils.changeFullScreenState(this, false);
            ImmersiveStatusBar.setStatusBarStyle(window, null, Color.WHITE
                    , true, true, true, false, false);
        }
    }

    /**
     * Entries from notification, shortcut, bookshelf or book detail keep whatever chapter the
     * player is on instead of forcing the requested one.
     */
    private boolean isFromExternalEntry(Intent intent) {
        return StringUtils.isIn(intent.getStringExtra(KEY_FROM),
                FROM_NOTIFICATION,
                FROM_SHORTCUT,
                FROM_BOOKSHELF,
                FROM_BOOK_DETAIL
        );
    }

    /**
     * Reconciles the shared player with the book about to be shown. In any mode, a player in state
     * 3, 4 or 5 on another book is stopped and the method ends. In listen mode, for non-external
     * entries, playback stops if another chapter is playing, and always for an EPub or type 5 book
     * from the audio catalog, the type 5 book also taking the new url. Stopping clears the current
     * and queued chapters and saves the shelf copy, reset to chapterIndex at offset 0 for non-EPub
     * books.
     */
    private void stopPlayerIfNotMatch(Intent intent) {
        String from = intent.getStringExtra(KEY_FROM);
        final PlayerService player = HMApp.getPlayer();
        boolean validPlaying = false;
        if (player != null) {
            validPlaying = NumberUtils.isIn(player.getState(), 3, 5, 4);
        }
        try {
            // Another book is playing: stop it
            if (validPlaying) {
                if (!PlayerService.isPlayingBook(book)) {
                    PlayerService.stopPlayback();
                    BookSrcInfoBuilder.resetSrcInfo(getPagePath());
                    return;
                }
            }

            if (actionType != ACTION_TYPE_LISTEN) {
                return;
            }
            if (player != null && NumberUtils.isIn(player.getState(), 3, 4, 5)) {
                IBook onShelfbook = null;
                // A failing shelf lookup is swallowed; playback can still stop, but no shelf copy
                // is saved.
                try {
                    onShelfbook = ShelfManager.getInstance().findOnShelf(book);
                } catch (Throwable e) {
                }
                boolean stopped = false;
                if (!isFromExternalEntry(intent)) {
                    stopped = !PlayerService.isPlayingChapter(book, String.valueOf(chapterIndex));
                    boolean isEpub1 = BookReadListenActivity.isBookEPub(book);
                    if (isEpub1 && (FROM_BOOK_AUDIO_CATALOG.equals(from))) {
                        stopped = true;
                    } else if (book.getType() == 5 &&
                            FROM_BOOK_AUDIO_CATALOG.equals(from)) {
                        String url = intent.getStringExtra(KEY_URL);
                        book.getProgress().setUrl(url);
                        stopped = true;
                    }
                    if (!isEpub1 &&
                            stopped && onShelfbook != null) {
                        IBookProgress progress = onShelfbook.getProgress();
                        progress.setLastReadChapterIndex(chapterIndex);
                        progress.setLastReadChapterOffset(0);
                        onShelfbook.setProgress(progress);
                    }
                }
                if (stopped) {
                    PlayerService.stopPlayback();
                    BookSrcInfoBuilder.resetSrcInfo(getPagePath());
                    setCurrentChapter(null, "stopPlayerIfNotMatch");
                    setListeningTextChapters(null);
                    if (onShelfbook != null) {
                        ShelfManager.getInstance().updateBook(onShelfbook).subscribe();
                    }
                }
            }
        } finally {
            // An explicitly requested chapter becomes the shelf copy's last read chapter
            if (intent.getIntExtra(KEY_TEXT_CHAPTER_INDEX, 0) > 0) {
                IBook onShelfbook = ShelfManager.getInstance().findOnShelf(book);
                if (onShelfbook != null) {
                    IBookProgress progress = onShelfbook.getProgress();
                    progress.setLastReadChapterIndex(chapterIndex);
                    onShelfbook.setProgress(progress);
                    ShelfManager.getInstance().updateBook(onShelfbook).subscribe();
                }
            }
        }
    }

    /**
     * With volume page turning on, key-up of both volume keys is consumed whether or not the
     * matching key-down turned a page.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (ReadConfig.isVolumeKeyTurnPage()) {
                    return true;
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Key handling applies only while the reader is shown; any key there restarts the
     * keep-screen-on window. The menu key toggles the reader menu and still goes on to the base
     * class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (currentFragment == null || currentFragment != readFragment) {
            return super.onKeyDown(keyCode, event);
        }
        if (currentFragment != null && currentFragment == readFragment) {
            keepScreenOnWithTimeout();
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: {
                // Page turning by volume key is allowed only while the player is stopped;
                // otherwise the key falls through and changes the volume.
                if (ReadConfig.isVolumeKeyTurnPage() && currentFragment == readFragment) {
                    PlayerService player = HMApp.getPlayer();
                    if (player == null || player.isStopped()) {
                        readFragment.previousPage(true);
                        return true;
                    }
                }
            }
            break;
            // Same rule as volume up, turning forward instead.
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                if (ReadConfig.isVolumeKeyTurnPage() && currentFragment == readFragment) {
                    PlayerService player = HMApp.getPlayer();
                    if (player == null || player.isStopped()) {
                        readFragment.nextPage(true);
                        return true;
                    }
                }
            }
            break;
            case KeyEvent.KEYCODE_MENU:
                readFragment.toggleMenu();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Offers to add the book to the shelf before leaving. A book already on the shelf confirms at
     * once; a shown dialog and a successful add are logged through the read or listen statistics
     * path of the visible fragment. Books that are neither Book nor WebBook finish the activity
     * directly, and callback1 is not called.
     */
    public void checkAndTipAddToShelf(final AddToShelfDialogHelper.SimpleCallback callback1) {
        AddToShelfDialogHelper.AddToShelfCallback callback = new AddToShelfDialogHelper.AddToShelfCallback() {
            @Override
            public void onAlreadyInShelf() {
                callback1.onConfirm();
            }

            @Override
            public void onDialogShown() {
                if (book instanceof Book) {
                    if (currentFragment == readFragment) {
                        BookReadStat.reportTipAddToShelf(getPagePath(), (Book) book, (TextChapter) currentChapter, chapterIndex);
                    } else if (currentFragment == listenFragment) {
                        BookSrcInfoBuilder.reportTipAddToShelf(getPagePath(), (Book) book, (TextChapter) currentChapter, chapterIndex);
                    }
                }
            }

            @Override
            public void onAddResult(boolean success) {
                if (success) {
                    ShelfAddTracker.trackAddToShelf(pagePath, book, getLogBundle());
                    if (book instanceof Book) {
                        BookReadStat.reportBookSrcInfo(getPagePath(), (Book) book, getLogBundle());
                        BookReadStat.reportChapterTip(getPagePath(), book, (TextChapter) currentChapter, chapterIndex);
                    }
                }
            }

            @Override
            public void onFinished() {

            }
        };
        if (book instanceof Book || book instanceof WebBook) {
            AddToShelfDialogHelper.showAddToShelfDialog(BookReadListenActivity.this, book, callback, callback1);
        } else {
            BookReadListenActivity.this.finish();
        }
    }

    /**
     * The current fragment gets the back key first. If it declines while listening over an
     * existing reader, the reader returns with from set to FROM_LISTEN_BACK. Otherwise the shelf
     * prompt runs, and either answer steps back in search history if possible and finishes if not.
     * With no fragment the activity just finishes.
     */
    @Override
    public void onBackPressed() {
        if (currentFragment == null) {
            finish();
        } else {
            if (!currentFragment.handleBackEvent()) {
                if (currentFragment == listenFragment && readFragment != null) {
                    BookInfo bookInfo = listenFragment.getBookInfo();
                    Bundle extras = getIntent().getExtras();
                    if (extras != null) {
                        extras.putString(KEY_FROM, FROM_LISTEN_BACK);
                        getIntent().putExtras(extras);
                    }
                    gotoReadBook(bookInfo, ACTION_TYPE_WEB_SEARCH, true);
                } else {
                    checkAndTipAddToShelf(new AddToShelfDialogHelper.SimpleCallback() {
                        @Override
                        public void onConfirm() {
                            if (!handleSearchBack()) {
                                finish();
                            }
                        }

                        @Override
                        public void onCancel() {
                            if (!handleSearchBack()) {
                                finish();
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void finish() {
        // Shelf launches get RESULT_OK so the shelf, which started this for a result, knows the
        // page was closed.
        if (FROM_BOOKSHELF.equals(fromSource)) {
            setResult(RESULT_OK);
        }
        super.finish();
        // The slide-down exit is used only when leaving from the read or listen fragment;
        // overridePendingTransition is called right after finish, as Android expects.
        if (currentFragment instanceof BookListenFragment ||
                currentFragment instanceof BookReadFragment) {
            overridePendingTransition(R.anim.activity_none, R.anim.exit_to_bottom_anim);
        }
    }

    /**
     * Page codes for statistics: reader 1, search 2, listener 3, and 0 when none matches;
     * comparisons are by identity in that order.
     */
    private int getCurrentPageType() {
        if (currentFragment == readFragment) {
            return 1;
        } else if (currentFragment == listenFragment) {
            return 3;
        } else if (currentFragment == webSearchFragment) {
            return 2;
        }
        return 0;
    }

    /**
     * Clears the crash marker, reports destruction, unregisters both receivers, removes pending
     * idle messages so nothing touches the window later, drops keep-screen-on and releases shared
     * bitmaps before the base teardown.
     */
    @Override
    protected void onDestroy() {
        clearReadListenMemory();
        ReadListenStatsPresenter.getInstance().onActivityDestroy(BookReadListenActivity.this, getCurrentPageType(), pagePath);
        if (chapterReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(chapterReceiver);
        }
        if (sentenceReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(sentenceReceiver);
        }
        if (idleHandler != null) {
            idleHandler.removeCallbacksAndMessages(null);
        }
        clearKeepScreenOn();
        BitmapManager.getInstance().release();
        super.onDestroy();
    }

    /**
     * Switches back to reading. With an existing reader, pagePath gains the read page name and the
     * reader its new tag; VIP tips are refreshed for books that are not VIP. For log source
     * ACTION_TYPE_WEB_SEARCH the from extra becomes FROM_LISTEN_BACK unless it is
     * FROM_LISTEN_READ_BTN. Orientation is applied before the fragment switch and the idle window
     * restarts after it.
     */
    @SuppressLint("CheckResult")
    public void gotoReadBook(BookInfo bookInfo, int logSrc, boolean needOverlayAnim) {
        PageStatistics.onEvent("EVENT_INTO_WORDS_SHOW", PageStatistics.getBookParams(book));
        if (listenFragment != null) {
            alreadyShowCopyrightTips = listenFragment.copyrightExpired;
        }
        if (readFragment != null) {
            pagePath = pagePath + "|" + getString(R.string.read_book_page_name, book.getBookId());
            readFragment.tag = pagePath;
            boolean hasListenVip = book instanceof Book && VipPriceCalculator.isVipBook((Book) book);
            if (!hasListenVip) {
                readFragment.refreshVipTips();
            }
            if (logSrc == ACTION_TYPE_WEB_SEARCH) {
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    String from = bundle.getString(KEY_FROM);
                    if (!FROM_LISTEN_READ_BTN.equals(from)) {
                        bundle.putString(KEY_FROM, FROM_LISTEN_BACK);
                    }
                    getIntent().putExtras(bundle);
                }
            }
        }
        applyOrientation();
        showReadFragment(bookInfo, logSrc, needOverlayAnim);
        keepScreenOnWithTimeout();
    }

    /**
     * A user-triggered end always gets a toast. Otherwise web books get a toast and other books a
     * single reused dialog, shown only when it is not already up. A shown and added listen
     * fragment then resets its play icon.
     */
    private void showLastChapterTip(boolean byUser) {
        if (byUser) {
            if (book instanceof WebBook) {
                showToast(R.string.last_chapter_for_webbook_when_listen);
            } else {
                showToast(R.string.serial_last_chapter);
            }
        } else {
            boolean isWebBook = book instanceof WebBook;
            if (isWebBook) {
                showToast(R.string.last_chapter_for_webbook_when_listen);
            } else {
                if (lastChapterDialog == null) {
                    lastChapterDialog = new AlertDialog(this);
                }
                if (!lastChapterDialog.isShowing()) {
                    lastChapterDialog.setCanceledOnTouchOutside(false);
                    lastChapterDialog.setMessage(R.string.serial_last_chapter);
                    lastChapterDialog.setCenterButton(R.string.i_know_1);
                    lastChapterDialog.show();
                }
            }
        }
        if (currentFragment == listenFragment) {
            if (listenFragment.isAdded()) {
                listenFragment.showPlayIcon();
            }
        }
    }

    private void showFirstChapterTip() {
        showToast(R.string.first_chapter);
    }

    /**
     * With a book loaded, clears lastIntent, gives the visible fragment the current page path,
     * restarts the keep-screen-on window while reading and reports the resume; with no book
     * nothing is reported.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (book != null) {
            this.lastIntent = null;
            if (currentFragment != null) {
                if (currentFragment == listenFragment) {
                    listenFragment.fromPage = pagePath;
                    listenFragment.onChapterPlayed(pagePath);
                } else if (currentFragment == readFragment) {
                    readFragment.tag = pagePath;
                    keepScreenOnWithTimeout();
                }
            }
            ReadListenStatsPresenter.getInstance().onActivityResume(this, book, getCurrentPageType(), pagePath, getIntent().getExtras());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // lastIntent holds the page being opened when this pause follows one of this activity's
        // own startActivity calls, and is null otherwise.
        ReadListenStatsPresenter.getInstance().onActivityPause(this, lastIntent, getCurrentPageType(), pagePath, getIntent().getExtras());
        if (listenFragment != null) {
            // Marks the listen fragment's chapter as not loaded; onResume calls onChapterPlayed
            // again when it is visible.
            listenFragment.chapterLoaded = false;
        }
        clearKeepScreenOn();
    }

    /**
     * Page name by the type of the visible fragment, using an empty book id when no book is
     * loaded, and an empty string when no fragment matches.
     */
    @Override
    public String getStatisticsPageName2() {
        String bookId = "";
        if (book != null) {
            bookId = book.getBookId();
        }
        if (currentFragment instanceof BookListenFragment) {
            return getString(R.string.listen_book_page_name, bookId);
        } else if (currentFragment instanceof BookReadFragment) {
            return getString(R.string.read_book_page_name, bookId);
        } else if (currentFragment instanceof WebSearchFragment) {
            return getString(R.string.web_read);
        }
        return "";
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Extras go in before super so the saved bundle carries book and action type for
        // restoreFromBundle.
        if (extras != null) {
            outState.putAll(extras);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Initialised with the instance, before onCreate, so registerReceivers finds both non-null.
     */
    private BookReadListenActivity.ChapterReceiver chapterReceiver = new BookReadListenActivity.ChapterReceiver();
    private BookReadListenActivity.SentenceReceiver sentenceReceiver = new BookReadListenActivity.SentenceReceiver();

    /**
     * Launches the purchase of a paid chapter. On success a visible reader turns a page, the book
     * is synced to the shelf, the chapter is queued for playback and becomes current, and lyrics
     * are loaded for it as a one-item list. The launch and its purchase log happen only when
     * checkActivity accepts this activity.
     */
    private void showBuyChapterDialog(final Book purchasedBook, IChapter paidChapter, final int paidIndex) {
        PayResultListener payResultListener = new PayResultListener() {
            @Override
            public void onPayStart() {

            }

            @Override
            public void onPaySuccess(TextChapter textChapter, OrderChapterInfo orderChapterInfo) {
                if (readFragment != null && readFragment.isVisible()) {
                    readFragment.nextPage(true);
                }
                ShelfManager.getInstance().syncBook(purchasedBook).subscribe();
                playTextChapterOnBuySuccess(purchasedBook, textChapter);
                setCurrentChapter(textChapter, "onPaySuccess");
                if (listenFragment != null && textChapter != null) {
                    List<IChapter> chapters = new ArrayList<>();
                    chapters.add(textChapter);
                    listenFragment.loadLrcForChapters(chapters);
                }
            }

            @Override
            public void onPayFailed(IflyException e) {

            }

            @Override
            public void onPayFinished() {

            }
        };
        if (checkActivity(BookReadListenActivity.this)) {
            Bundle bundle = UserBundleFactory.createBundle(BookReadListenActivity.this, "8");
            BookBuyLauncher.launch(BookReadListenActivity.this, purchasedBook, (TextChapter) paidChapter, null, payResultListener, bundle);
            PageStatistics.logPurchase(purchasedBook.getBookId(), LOG_BOOK_SRC_TYPE_CHANNEL);
        }
    }

    /**
     * EPub purchases resume in the fragment on screen: the reader gets chapterIndex, the listener
     * the index parsed from the intent. Other books open the chapter purchase flow with the
     * chapter and index parsed from the intent.
     */
    @Override
    protected void onBuyBookFromReceiver(Intent intent, Book paidBook) {
        if (paidBook.isEpubBook()) {
            if (currentFragment == readFragment) {
                readFragment.playWithIntent(intent, paidBook, chapterIndex);
            } else if (currentFragment == listenFragment) {
                listenFragment.playFromIntent(intent, paidBook, EpubChargeParser.parseChapterIndex(intent));
            }
        } else {
            IChapter payChapter = EpubChargeParser.parseChapter(intent);
            int payChapterIndex = EpubChargeParser.parseChapterIndex(intent);
            showBuyChapterDialog(paidBook, payChapter, payChapterIndex);
        }
    }


    /**
     * Starts playback of a just-bought chapter, returning early without book, player or play
     * queue. An EPub book plays from its local file when that file exists; other books play the
     * chapter after prepareTask succeeds and the listen fragment shows it.
     * CellularPlayDialog.confirm gates both paths: true plays, false does not, and an error in the
     * confirmation plays anyway.
     */
    @SuppressLint("CheckResult")
    public void playTextChapterOnBuySuccess(Book paidBook, final TextChapter payChapter) {
        if (paidBook == null) {
            return;
        }
        final PlayerService player = HMApp.getPlayer();
        if (player == null) {
            return;
        }
        PlayQueue playQueue = player.getPlayQueue();
        if (playQueue == null) {
            return;
        }
        if (paidBook.isEpubBook()) {
            File file = AudioStorage.getBookFile(true, paidBook.getBookId());
            if (file.exists()) {
                final StreamEPubBook epubBook = EPubBookFactory.create(paidBook, file.getAbsolutePath(), true);
                epubBook.setBookStatus(2);
                final PlayerService.PlayTask playTask = playQueue.createTask(epubBook);
                if (playTask != null) {
                    CellularPlayDialog.confirm(this, R.string.play_audio_under_cellular_title, R.string.play_audio_under_cellular_message)
                            .subscribe(new Consumer() {
                                @Override
                                public void accept(Object o) throws Exception {
                                    onConfirmed((Boolean) o);
                                }

                                public void onConfirmed(Boolean confirmed) throws Exception {
                                    if (confirmed) {
                                        player.playTask(epubBook, playTask);
                                    }
                                }
                            }, new Consumer() {
                                @Override
                                public void accept(Object o) throws Exception {
                                    onConfirmFailed((Throwable) o);
                                }

                                public void onConfirmFailed(Throwable throwable) throws Exception {
                                    player.playTask(epubBook, playTask);
                                }
                            });
                }
            }
            // The EPub path ends here whether or not the file existed.
            return;
        }
        final PlayerService.PlayTask playTask = playQueue.createTask(payChapter);
        if (playTask != null) {
            if (player.prepareTask(payChapter, playTask)) {
                if (listenFragment != null) {
                    listenFragment.setCurrentChapter(payChapter, "playTextChapterOnBuySuccess");
                }
                CellularPlayDialog.confirm(this, R.string.play_audio_under_cellular_title, R.string.play_audio_under_cellular_message)
                        .subscribe(new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onConfirmed((Boolean) o);
                            }

                            public void onConfirmed(Boolean confirmed) throws Exception {
                                if (confirmed) {
                                    player.playTask(payChapter, playTask);
                                }
                            }
                        }, new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onConfirmFailed((Throwable) o);
                            }

                            public void onConfirmFailed(Throwable throwable) throws Exception {
                                player.playTask(payChapter, playTask);
                            }
                        });
            }
        }
    }

    /**
     * Stores the list for the catalog provider and asks the listen fragment to load lyrics for it;
     * null empties both.
     */
    public void setListeningTextChapters(List<IChapter> chapterList) {
        this.chapterList = chapterList;
        if (listenFragment != null) {
            listenFragment.loadLrcForChapters(chapterList);
        }
    }

    /**
     * Also cancels the pending timeout, so the next keepScreenOnWithTimeout starts a full new
     * window.
     */
    private void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        cancelIdleTimer();
    }

    // Keeps the screen on while reading, released after 30 minutes without interaction
    private void keepScreenOnWithTimeout() {
        // Must come first: cancelIdleTimer creates idleHandler on first use, which the next line
        // posts to.
        cancelIdleTimer();
        // 1000 * 60 * 30 = 1,800,000 ms; the previous message was just removed, so each call
        // restarts the full window.
        idleHandler.sendEmptyMessageDelayed(1, 1000 * 60 * 30);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void cancelIdleTimer() {
        if (idleHandler == null) {
            idleHandler = new BookReadListenActivity.ReadListenHandler(this);
        }
        idleHandler.removeMessages(1);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key while the reader is shown restarts the keep-screen-on window.
        if (currentFragment != null && currentFragment == readFragment) {
            keepScreenOnWithTimeout();
        }
    }

    /**
     * Each call builds a new dialog; it cannot be cancelled by touch or back, and its button
     * finishes the activity.
     */
    private void showOffShelfDialog() {
        if (book != null && book.isOffTheShelf()) {
            AlertDialog mOffShelfDialog = new AlertDialog(this);
            mOffShelfDialog.setMessage(R.string.book_off_the_shelf_and_deleted_tips);
            mOffShelfDialog.setCenterButton(R.string.i_know_1, new AlertDialog.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            mOffShelfDialog.setCanceledOnTouchOutside(false);
            mOffShelfDialog.setCancelable(false);
            mOffShelfDialog.show();
        }
    }

    /**
     * Static with a weak reference, so a pending 30-minute message does not keep a closed activity
     * alive; messages for a gone, destroyed or finishing activity are dropped.
     */
    private static class ReadListenHandler extends Handler {
        private final WeakReference<BookReadListenActivity> activityRef;

        ReadListenHandler(BookReadListenActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BookReadListenActivity activity = activityRef.get();
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    activity.clearKeepScreenOn();
                    break;
            }
        }
    }

    /**
     * Handles chapter events from the player; any exception is passed to ExceptionHandler.handle
     * instead of leaving the receiver. At the end of the book the reader's playing range is
     * cleared, flip mode 4 is applied again if configured, the read session ends and the last
     * chapter tip is shown.
     */
    private class ChapterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            try {
                String action = intent.getAction();
                switch (action) {
                    case "action.load.anchor.failed":
                        onAnchorLoadFailed(true);
                        break;
                    case "action.play.chapter":
                        onPlayChapterIntent(intent);
                        break;
                    case "action.no.next.chapter":
                        if (readFragment != null) {
                            readFragment.setPlayingRange((Intent) null);
                            int orientation = ReadConfig.getFlipMode();
                            if (orientation == 4) {
                                readFragment.setFlipMode(orientation);
                            }
                        }
                        // by.user decides between a toast and the dialog in showLastChapterTip.
                        boolean byUser = intent.getBooleanExtra("by.user", false);
                        ReadSessionManager.getInstance().endSession();
                        showLastChapterTip(byUser);
                        break;
                    case "action.no.prev.chapter":
                        showFirstChapterTip();
                        break;
                }
            } catch (Throwable e) {
                ExceptionHandler.handle(e);
            }
        }
    }

    /**
     * Accepts only progress with player type 2 whose transaction matches the player's current one;
     * the extra defaults to -1, so progress without a transaction is dropped.
     */
    private class SentenceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            try {
                String action = intent.getAction();
                switch (action) {
                    case "action.progress.sentence": {
                        int playerType = intent.getIntExtra("player.type", 0);
                        if (playerType != 2) {
                            break;
                        }
                        int playerTransaction = intent.getIntExtra("player.transaction", -1);
                        PlayerService player = HMApp.getPlayer();
                        if (playerTransaction == player.getTransaction()) {
                            onSentenceProgress(intent);
                        }
                    }
                    break;
                }
            } catch (Throwable e) {
                ExceptionHandler.handle(e);
            }
        }
    }

    /**
     * Types 3 and 4 are locked to portrait; other types follow the BookConfig orientation, where 1
     * gives portrait and any other value landscape. A null book leaves orientation unchanged.
     */
    private void applyOrientation() {
        if (book == null) {
            return;
        }
        book.getType();
        if (isPortraitType()) {
            setPortraitOrientation();
        } else {
            int orientation = BookConfig.getInstance().getOrientation();
            if (orientation == 1) {
                setPortraitOrientation();
            } else {
                setLandscapeOrientation();
            }
        }
    }

    private boolean isPortraitType() {
        int bookType = book.getType();
        return bookType == 3 || bookType == 4;
    }

    private void setPortraitOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void setLandscapeOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Request code for launches from the bookshelf; finish answers them with RESULT_OK.
     */
    public static final int GO_TO_BOOK_READ_LISTEN_REQUEST_CODE = 0x0001;
}
