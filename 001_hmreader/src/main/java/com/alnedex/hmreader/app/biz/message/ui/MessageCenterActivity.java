/*
 * Shows the message centre as a paged list driven by MessagePresenter through the MessageView
 * callbacks. onCreate wires the views and asks for the first page, and scrolling to the bottom
 * asks for the next. The activity keeps the paging state (page, loadingMore, noMore) and changes
 * it in those callbacks and in loadMore. Tapped rows are marked read in the adapter at once, then
 * passed to the module's message handler, or to the presenter when the module has none.
 */
package com.alnedex.hmreader.app.biz.message.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnedex.hmreader.app.base.HMThemeBaseActivity;
import com.alnedex.hmreader.app.bean.Message;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.message.MessageHandler;
import com.alnedex.hmreader.app.biz.message.callback.MessageView;
import com.alnedex.hmreader.app.biz.message.domain.MessageData;
import com.alnedex.hmreader.app.biz.message.model.MessageListItem;
import com.alnedex.hmreader.app.biz.message.presenter.MessagePresenter;
import com.alnedex.hmreader.lib_biz.message.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息中心: the user's messages, newest first, ten a page; a tap marks the message read and runs
 * its action through the module's message handler.
 */
public class MessageCenterActivity extends HMThemeBaseActivity implements MessageView {

    /**
     * All message types.
     */
    private static final int MSG_TYPE_ALL = 0;
    private static final int ROWS = 10;

    private MessagePresenter presenter;
    private MessageAdapter adapter;
    private View loadingView;
    private TextView emptyView;
    private TextView footerView;
    private int page = 1;
    private boolean loadingMore;
    private boolean noMore;

    public static void start(Context context, Bundle refer) {
        // Extras of refer are copied onto the intent; a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK, since Android refuses to start an activity from it otherwise.
        Intent intent = new Intent(context, MessageCenterActivity.class);
        if (refer != null) {
            intent.putExtras(refer);
        }
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_biz_message_activity_message_center);
        findViewById(R.id.lib_biz_message_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.lib_biz_message_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppModule.getMessageModule().gotoMessageSettings(MessageCenterActivity.this, null);
            }
        });
        loadingView = findViewById(R.id.lib_biz_message_loading);
        emptyView = (TextView) findViewById(R.id.lib_biz_message_empty);
        ListView listView = (ListView) findViewById(R.id.lib_biz_message_list);
        // The footer is inflated against the list for its layout parameters but not attached, then
        // added as a footer that cannot be selected; it shows the loading and no-more texts.
        footerView = (TextView) LayoutInflater.from(this).inflate(R.layout.lib_biz_message_list_footer, listView, false);
        listView.addFooterView(footerView, null, false);
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer sits at the position equal to the adapter's count, so taps on it are
                // dropped here.
                if (position < adapter.getCount()) {
                    openMessage(adapter.getItem(position));
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires on every scroll callback while the last row is visible; loadMore's flags
                // keep this to one request at a time.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadMore();
                }
            }
        });

        presenter = new MessagePresenter();
        presenter.attachView(this);
        presenter.loadPage(MSG_TYPE_ALL);
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }

    private void loadMore() {
        // Nothing is requested while a request runs, after the last page, or before the first page
        // has filled the list.
        if (loadingMore || noMore || adapter.getCount() == 0) {
            return;
        }
        loadingMore = true;
        footerView.setText(R.string.lib_biz_message_loading);
        // The page counter moves on only in onLoadMoreSuccess, so it stays unchanged unless a page
        // arrives; with page 2 loaded this asks for page 3, ten rows.
        presenter.loadMessages(MSG_TYPE_ALL, page + 1, ROWS);
    }

    private void openMessage(MessageListItem item) {
        Message message = item.message;
        // The unread dot is cleared locally at once, whichever path below records the read.
        if (!item.read) {
            item.read = true;
            adapter.notifyDataSetChanged();
        }
        MessageHandler handler = AppModule.getMessageModule().getMessageHandler();
        if (handler != null) {
            // Handled as a tapped notification: marked read, then run by its scene's processor.
            MessageData messageData = new MessageData();
            messageData.message = message;
            handler.handleMessage(this, messageData, 0);
        } else {
            presenter.readMessage(message);
        }
    }

    @Override
    public void onLoadingFirstPageStart() {
        // A first-page load resets paging, so a later scroll to the bottom asks for page 2 again.
        page = 1;
        noMore = false;
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
        // Clearing loadingMore here lets the next scroll to the bottom request again.
        loadingMore = false;
    }

    @Override
    public void onLoadFirstPageSuccess(List<MessageListItem> items) {
        adapter.setItems(items, false);
        // The empty text depends on the rows kept after the visibility filter, so a page of only
        // hidden messages also shows it.
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        footerView.setText("");
    }

    @Override
    public void onLoadMoreSuccess(List<MessageListItem> items) {
        // Counted before the rows are added; the page counts as loaded even if every row is
        // filtered out.
        page++;
        adapter.setItems(items, true);
        footerView.setText("");
    }

    @Override
    public void showEmpty() {
        // Only shown when the list has no rows; an empty later page leaves the existing rows in
        // view.
        if (adapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
        footerView.setText("");
    }

    @Override
    public void onNoMoreData() {
        noMore = true;
        loadingMore = false;
        // The no-more text appears only under at least one row.
        footerView.setText(adapter.getCount() == 0 ? "" : getString(R.string.lib_biz_message_no_more));
    }

    private class MessageAdapter extends BaseAdapter {

        private final List<MessageListItem> items = new ArrayList<>();

        /**
         * Replaces the rows on a first page and appends on later pages; filtered-out items are
         * dropped, so positions count only visible rows.
         */
        void setItems(List<MessageListItem> newItems, boolean append) {
            if (!append) {
                items.clear();
            }
            for (MessageListItem item : newItems) {
                // Messages whose user condition or activity time rules them out are not listed.
                if (item.visible) {
                    items.add(item);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public MessageListItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field below is set on each call, including the
            // visibility of both markers.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.lib_biz_message_item_message, parent, false);
            }
            // A send time of zero or less shows no date; otherwise it is formatted as
            // year-month-day hour:minute.
            MessageListItem item = getItem(position);
            ((TextView) convertView.findViewById(R.id.lib_biz_message_item_title)).setText(item.message.title);
            ((TextView) convertView.findViewById(R.id.lib_biz_message_item_text)).setText(item.message.text);
            ((TextView) convertView.findViewById(R.id.lib_biz_message_item_time))
                    .setText(item.message.sendTime > 0 ? DateFormat.format("yyyy-MM-dd HH:mm", item.message.sendTime) : "");
            convertView.findViewById(R.id.lib_biz_message_item_unread).setVisibility(item.read ? View.INVISIBLE : View.VISIBLE);
            // The last-read marker is never drawn on the first row, even when that item is
            // flagged.
            convertView.findViewById(R.id.lib_biz_message_item_last_read).setVisibility(item.lastRead && position > 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
