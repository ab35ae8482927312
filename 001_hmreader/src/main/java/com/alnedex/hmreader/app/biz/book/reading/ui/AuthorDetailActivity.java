/*
 * Shows an author's name, introduction and list of books. The author id travels in the start
 * intent, and onCreate asks the server for the details once. The answer goes to showAuthor, which
 * fills the views and makes each book row open that book's detail page with this page's logging
 * bundle. If the request fails, a toast appears and the layout stays empty.
 */
package com.alnedex.hmreader.app.biz.book.reading.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.biz.book.detail.ui.BookDetailActivity;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 作者详情：作者名、简介和他的书，点书进入书籍详情。
 */
public class AuthorDetailActivity extends HMBaseActivity {
    /**
     * Written by start and read back in onCreate as the authorId request parameter.
     */
    private static final String KEY_AUTHOR_ID = "author.id";

    /** Server answer. */
    static class AuthorInfo {
        /**
         * Any field may come back null; showAuthor swaps a null books list for an empty one.
         */
        String name;
        String intro;
        List<AuthorBook> books;
    }

    /**
     * toString returns the name because ArrayAdapter with simple_list_item_1 shows each item's
     * toString in the row.
     */
    static class AuthorBook {
        String bookId;
        String name;

        @Override
        public String toString() {
            return name;
        }
    }

    public static void start(Context context, String authorId, Bundle logBundle) {
        Intent intent = new Intent(context, AuthorDetailActivity.class);
        // The log extras are copied first and the author id after them, so the id wins if the
        // bundle holds the same key.
        if (logBundle != null) {
            intent.putExtras(logBundle);
        }
        intent.putExtra(KEY_AUTHOR_ID, authorId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_author_detail);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The answer is parsed into AuthorInfo; a failure shows only a toast and requests nothing
        // more.
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/author/detail"))
                .addCommonParams(true)
                .param("authorId", getIntent().getStringExtra(KEY_AUTHOR_ID))
                .callback(new ActionCallback<AuthorInfo>() {
                    @Override
                    public void onResponse(AuthorInfo info) {
                        showAuthor(info);
                    }

                    @Override
                    public void onFailure(IflyException e) {
                        showToast(R.string.network_not_available);
                    }
                }));
    }

    private void showAuthor(AuthorInfo info) {
        // The answer can arrive while the activity is closing; in that case, or with a null
        // answer, no view is touched.
        if (info == null || isFinishing()) {
            return;
        }
        ((TextView) findViewById(R.id.author_name)).setText(info.name);
        ((TextView) findViewById(R.id.author_intro)).setText(info.intro);
        // The list is captured final so the click handler indexes the same list the adapter shows.
        final List<AuthorBook> books = info.books == null ? new ArrayList<AuthorBook>() : info.books;
        ListView list = findViewById(R.id.author_books);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, books));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getLogBundle passes this page's logging extras on to the detail page.
                BookDetailActivity.start(AuthorDetailActivity.this, books.get(position).bookId, getLogBundle());
            }
        });
    }
}
