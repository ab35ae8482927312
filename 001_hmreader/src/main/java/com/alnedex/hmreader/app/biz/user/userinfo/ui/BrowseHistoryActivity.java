/*
 * Loads the user's browse history from the server when the screen is created and lists the book
 * names. Tapping a row opens that book's detail page, and the clear button wipes the history and
 * empties the list. The list is fetched once per onCreate, so a failed load shows a toast and an
 * empty list until the screen is opened again. show keeps the adapter's names and the items list
 * in step, and the click handler relies on that.
 */
package com.alnedex.hmreader.app.biz.user.userinfo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.biz.book.detail.ui.BookDetailActivity;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.app.biz.user.userinfo.manager.UserHistoryCleaner;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The books the user looked at, as the server recorded them; a tap opens the book's detail.
 */
public class BrowseHistoryActivity extends HMBaseActivity {

    /** One entry of the history. */
    static class HistoryItem {
        String bookId;
        String bookName;
    }

    /**
     * Holds only the names; the ids live in items at the same index.
     */
    private ArrayAdapter<String> adapter;
    /**
     * Runs parallel to the adapter: index i here is row i of the list, so the position from a
     * click picks the right book id.
     */
    private final List<HistoryItem> items = new ArrayList<>();
    private View emptyView;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, BrowseHistoryActivity.class));
    }

    @Override
    protected String getStatisticsPageName() {
        return "PAGE_BROWSE_HISTORY";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_list);
        setTitle(R.string.d1_browse_history);
        emptyView = findViewById(R.id.record_empty);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = (ListView) findViewById(R.id.record_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookDetailActivity.start(BrowseHistoryActivity.this, items.get(position).bookId, null);
            }
        });
        findViewById(R.id.record_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is emptied only by the Runnable that clear is given, not straight after
                // the click.
                new UserHistoryCleaner().clear(new Runnable() {
                    @Override
                    public void run() {
                        show(null);
                    }
                });
            }
        });
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/user/history"))
                .addCommonParams(true)
                .callback(new ActionCallback<List<HistoryItem>>() {
                    @Override
                    public void onResponse(List<HistoryItem> response) {
                        show(response);
                    }

                    @Override
                    public void onFailure(IflyException exception) {
                        // A failed load still calls show(null), so the empty view replaces
                        // whatever the list showed before.
                        showToast(R.string.network_not_available);
                        show(null);
                    }
                }));
    }

    /**
     * Replaces the whole list with the given items, where null means empty. The empty view is
     * visible exactly when no row is left, so a response of zero items and a null both show it.
     */
    private void show(List<HistoryItem> items) {
        adapter.clear();
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
            for (HistoryItem item : items) {
                adapter.add(item.bookName);
            }
        }
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
