/*
 * A full-screen catalog launched with a book in its intent. For a WebBook it shows the site's
 * catalog page in a WebView and treats every link as the chapter to open. For other books it adds
 * a CatalogFragment, with bookmarks unless isListenCatalog says otherwise. Both routes end in
 * openChapter or openWebChapter, which a subclass can override; these start the reader with the
 * launch extras minus the book and origin keys, then close this page.
 */
package com.alnedex.hmreader.app.biz.book.catalog.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.WebBook;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadListenActivity;

/**
 * The catalog page of a book opened for reading: chapters and bookmarks of a store book, or the
 * catalog page of a web book's site. Picking an entry opens the reader there.
 */
public class TextCatalogAndBookmarkActivity extends AppCompatActivity {

    /**
     * Intent extras owned by this class; getLogBundle strips both before passing the remaining
     * extras on.
     */
    protected static final String KEY_BOOK = "book";
    protected static final String KEY_FROM = "catalog.from";

    /**
     * Set once in onCreate from the intent; a null book finishes the activity before anything uses
     * it.
     */
    protected IBook book;

    public static void start(Context context, IBook book, String from, Bundle logBundle) {
        launch(context, TextCatalogAndBookmarkActivity_.class, book, from, logBundle);
    }

    /**
     * The log extras go in first, so a log key named like KEY_BOOK or KEY_FROM is overwritten by
     * the real values.
     */
    protected static void launch(Context context, Class<?> activity, IBook book, String from, Bundle logBundle) {
        Intent intent = new Intent(context, activity);
        if (logBundle != null) {
            intent.putExtras(logBundle);
        }
        intent.putExtra(KEY_BOOK, book);
        intent.putExtra(KEY_FROM, from);
        // Starting an activity from a non-Activity context (such as the application) requires a
        // new task.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** a listening catalog: no bookmarks, picking opens the player */
    protected boolean isListenCatalog() {
        // onCreate passes the negation as the fragment's showBookmarks, so returning true leaves
        // only the chapter page.
        return false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog);
        book = (IBook) getIntent().getSerializableExtra(KEY_BOOK);
        // Without a book nothing can be shown, so the activity closes before any view is set up.
        if (book == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.catalog_title)).setText(book.getName());
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView webView = (WebView) findViewById(R.id.catalog_web);
        if (book instanceof WebBook) {
            // A web book's catalog is its site's catalog page; a link opens that page in the reader.
            webView.setVisibility(View.VISIBLE);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every navigation from the catalog page is taken over: returning true keeps
                    // the WebView from loading the link itself, and the link opens in the reader
                    // instead.
                    openWebChapter(url);
                    return true;
                }
            });
            String catalogUrl = ((WebBook) book).getCatalogUrl();
            // A blank catalog url leaves the WebView empty.
            if (StringUtils.isNotBlank(catalogUrl)) {
                webView.loadUrl(catalogUrl);
            }
        } else if (savedInstanceState == null) {
            // Chapter and bookmark taps share this listener; both lead to openChapter.
            CatalogListHelper.ItemSelectListener listener = new CatalogListHelper.ItemSelectListener() {
                @Override
                public void onItemSelected(int chapterIndex, int chapterOffset) {
                    openChapter(chapterIndex, chapterOffset);
                }
            };
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.catalog_container, CatalogFragment.create(book, !isListenCatalog(), listener, listener))
                    .commitAllowingStateLoss();
        }
    }

    protected Bundle getLogBundle() {
        Bundle extras = getIntent().getExtras();
        // Copies the extras so removing the two keys does not change the intent; with no extras,
        // an empty bundle is returned.
        Bundle bundle = extras == null ? new Bundle() : new Bundle(extras);
        bundle.remove(KEY_BOOK);
        bundle.remove(KEY_FROM);
        return bundle;
    }

    protected void openChapter(int chapterIndex, int chapterOffset) {
        // The catalog finishes after starting the reader, so back does not return to it.
        BookReadListenActivity.readBookFromTextCatalog(this, book, chapterIndex, chapterOffset, getLogBundle());
        finish();
    }

    protected void openWebChapter(String url) {
        // The link is written into the book's progress before the reader starts, which is the only
        // place the link reaches the reader here.
        book.getProgress().setUrl(url);
        BookReadListenActivity.readBook(this, book, BookReadListenActivity.FROM_BOOK_TEXT_CATALOG, getLogBundle());
        finish();
    }
}
