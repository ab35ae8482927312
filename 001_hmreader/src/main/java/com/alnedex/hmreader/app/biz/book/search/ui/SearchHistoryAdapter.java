/*
 * Shows web search history entries, each with a link or keyword icon and a delete button, followed
 * by one extra row holding the clear-history text and a guide link. getCount and the filter both
 * report one more row than there are entries. getView turns the position equal to the entry count
 * into that extra row. Delete clicks go to the HistoryItemListener given at construction. The
 * filter ignores its constraint and only republishes the current data.
 */
package com.alnedex.hmreader.app.biz.book.search.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.lab.util.ListUtils;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.BaseAdapter2;
import com.alnedex.hmreader.app.biz.book.search.bean.WebSearchHistoryItem;
import com.alnedex.hmreader.app.biz.common.ui.HMWebViewActivity;
import com.alnedex.hmreader.app.biz.config.AppConfig;

import java.util.List;

public class SearchHistoryAdapter extends BaseAdapter2<WebSearchHistoryItem> implements Filterable {

    /**
     * May be null, and delete clicks are then ignored.
     */
    private HistoryItemListener listener;

    public SearchHistoryAdapter(Context context, List<WebSearchHistoryItem> data, HistoryItemListener listener) {
        super(context, data);
        this.listener = listener;
    }

    public interface HistoryItemListener {
        void onHistoryDelete(int position, WebSearchHistoryItem historyEntity);
    }

    @Override
    public int getCount() {
        // The trailing row is added only when there is at least one entry. For example, 3 entries
        // give 4 rows, and an empty history gives 0 with no clear row.
        return ListUtils.isEmpty(data) ? 0 : data.size() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HistoryViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_web_search_history, null);
            viewHolder = new HistoryViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (HistoryViewHolder) convertView.getTag();
        }
        // One row view can show either layout, so bind and bindClearButton each set the visibility
        // of every view they touch.
        if (position == ListUtils.size(data)) {
            viewHolder.bindClearButton(this);
        } else {
            final WebSearchHistoryItem historyEntity = data.get(position);
            final int pos = position;
            viewHolder.bind(historyEntity, pos, this);
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                filterResults.values = data;
                if (ListUtils.isEmpty(data)) {
                    filterResults.count = 0;
                } else {
                    filterResults.count = data.size() + 1;
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A positive count refreshes the list, and a count of zero marks the data set
                // invalidated instead.
                data = (List<WebSearchHistoryItem>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    private static final class HistoryViewHolder {

        private ImageView typeIcon;
        private TextView textView;
        private ImageView deleteIcon;
        private TextView guideView;

        public HistoryViewHolder(View root) {
            typeIcon = (ImageView) root.findViewById(R.id.history_type);
            textView = (TextView) root.findViewById(R.id.history_text);
            deleteIcon = (ImageView) root.findViewById(R.id.history_delete);
            guideView = (TextView) root.findViewById(R.id.tv_guide_listen_webpage);
        }

        public void bind(final WebSearchHistoryItem historyEntity, final int pos, final SearchHistoryAdapter adapter) {
            typeIcon.setVisibility(View.VISIBLE);
            if (historyEntity.isLink()) {
                typeIcon.setImageResource(R.drawable.web_history_type_link);
            } else {
                typeIcon.setImageResource(R.drawable.web_history_type_keyword);
            }

            deleteIcon.setVisibility(View.VISIBLE);
            // Gravity is reset here because the reused view may last have shown the centred clear
            // row.
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            textView.setText(historyEntity.getText());

            deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapter.listener != null) {
                        adapter.listener.onHistoryDelete(pos, historyEntity);
                    }
                }
            });

            guideView.setVisibility(View.GONE);
        }

        public void bindClearButton(final SearchHistoryAdapter adapter) {
            typeIcon.setVisibility(View.GONE);
            deleteIcon.setVisibility(View.GONE);
            textView.setGravity(Gravity.CENTER);
            textView.setText("清空输入历史");
            guideView.setVisibility(View.VISIBLE);
            // On the clear row, the only listener set in this class is this one on the guide view,
            // which opens the web-listen guide page.
            guideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HMWebViewActivity.start(adapter.context, "听网页教程", AppConfig.getWebListenGuideUrl());
                }
            });
        }
    }
}
