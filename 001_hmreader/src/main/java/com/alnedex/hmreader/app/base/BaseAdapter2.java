/*
 * Backs a list with the caller's own List, holding the reference rather than a copy, so changes on
 * either side show in both. A null list behaves as empty, getItem returns null for any position
 * out of range, and item ids are positions. remove and clear change the list in place and refresh
 * the view. They ignore bad positions or a null list, but they need a list that supports removal.
 * Subclasses write getView, with the inflater ready for use.
 */
package com.alnedex.hmreader.app.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over a list of items; subclasses make the rows.
 */
public abstract class BaseAdapter2<T> extends BaseAdapter {

    protected Context context;
    protected List<T> data;
    protected LayoutInflater inflater;

    public BaseAdapter2(Context context, List<T> data) {
        this.context = context;
        this.data = data;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public T getItem(int position) {
        return data == null || position < 0 || position >= data.size() ? null : data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Because the id is the position, every item after a removed one gets a new id.
        return position;
    }

    public void remove(int position) {
        if (data != null && position >= 0 && position < data.size()) {
            data.remove(position);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        if (data != null) {
            data.clear();
            notifyDataSetChanged();
        }
    }
}
