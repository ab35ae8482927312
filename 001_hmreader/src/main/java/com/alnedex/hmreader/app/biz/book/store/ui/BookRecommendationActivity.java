package com.alnedex.hmreader.app.biz.book.store.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.biz.book.detail.ui.BookDetailActivity;
import com.alnedex.hmreader.app.biz.book.domain.BookRecommendation;

/**
 * The page of books recommended after the last chapter of a book (an H5 page, from the net or a
 * local file). A link "hmreader://book?bookId=ID" opens that book's detail page.
 */
public class BookRecommendationActivity extends AppCompatActivity {

    private static final String KEY_URL = "url";
    private static final String KEY_RECOMMENDATION = "recommendation";

    public static void start(Context context, String url, BookRecommendation recommendation, Bundle logBundle) {
        Intent intent = new Intent(context, BookRecommendationActivity.class);
        if (logBundle != null) {
            intent.putExtras(logBundle);
        }
        // The log values go in first, so a log value named url or recommendation is overwritten by
        // the real values.
        intent.putExtra(KEY_URL, url);
        intent.putExtra(KEY_RECOMMENDATION, recommendation);
        context.startActivity(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_recommendation);
        setTitle(R.string.book_recommendation_title);
        WebView webView = (WebView) findViewById(R.id.recommendation_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if ("hmreader".equals(uri.getScheme()) && "book".equals(uri.getHost())) {
                    // All of the intent's extras, log values included, are passed on to the detail
                    // page; a link without bookId passes null.
                    BookDetailActivity.start(BookRecommendationActivity.this, uri.getQueryParameter("bookId"), getIntent().getExtras());
                    return true;
                }
                // Every other link loads inside this WebView.
                return false;
            }
        });
        String url = getIntent().getStringExtra(KEY_URL);
        if (url != null && url.startsWith("/")) {
            url = "file://" + url;
        }
        // When there is no URL, nothing is loaded.
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
