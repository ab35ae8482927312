/*
 * Handles every row of a list in one layout. getView obtains a ViewHolder for the recycled row or
 * for a new one, lets the subclass fill it through convert, and returns that holder's view. The
 * list is the caller's own reference, a null list counts as empty, getItem returns null out of
 * range, and item ids are positions.
 */
package com.alnedex.hmreader.app.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter whose rows all use one layout; subclasses fill a row in convert.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected Context context;
    protected List<T> data;
    private final int layoutId;

    public BaseListAdapter(Context context, List<T> data, int layoutId) {
        this.context = context;
        this.data = data;
        this.layoutId = layoutId;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The recycled row is passed on, so ViewHolder.get decides whether to reuse it or inflate
        // layoutId into parent.
        ViewHolder holder = ViewHolder.get(context, convertView, parent, layoutId);
        convert(holder, getItem(position), position);
        return holder.getConvertView();
    }

    /**
     * A row can come back for another position, so convert should set every view it uses. The item
     * is whatever getItem returns, which is null only for a position out of range.
     */
    public abstract void convert(ViewHolder viewHolder, T item, int position);
}
