/*
 * Adapts a list of hot keywords to rows that each show a keyword's name, in the theme colour when
 * isOperate is true and in the default tag colour otherwise.
 */
package com.alnedex.hmreader.app.biz.book.search.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.biz.book.bean.HotKeyInfo;

import java.util.List;

/**
 * The hot keywords grid; keywords promoted by operations are shown in the theme colour.
 */
public class HotKeyAdapter extends BaseAdapter {

    private final Context context;
    private final List<HotKeyInfo> hotKeys;

    public HotKeyAdapter(Context context, List<HotKeyInfo> hotKeys) {
        this.context = context;
        this.hotKeys = hotKeys;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return hotKeys == null ? 0 : hotKeys.size();
    }

    @Override
    public HotKeyInfo getItem(int position) {
        return hotKeys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when no row is given for reuse.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_hot_key, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.hot_key_name);
        HotKeyInfo hotKey = getItem(position);
        name.setText(hotKey.getName());
        // The colour is set on every bind, so a reused row never keeps the colour of the keyword
        // it showed before.
        name.setTextColor(context.getResources().getColor(hotKey.isOperate() ? R.color.theme_color : R.color.e_tag_text));
        return convertView;
    }
}
