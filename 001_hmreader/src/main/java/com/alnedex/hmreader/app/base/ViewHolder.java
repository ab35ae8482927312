/*
 * Lets an adapter reuse list rows: get returns the holder stored in a recycled row's tag, or
 * inflates a new row and tags it. getView looks each id up in the row once and caches it, so later
 * calls skip findViewById.
 */
package com.alnedex.hmreader.app.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds a list row and the views found in it.
 */
public class ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();
    private final View convertView;

    private ViewHolder(Context context, ViewGroup parent, int layoutId) {
        convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // The tag is how get recognises this row on recycle; a row whose tag holds anything else
        // is replaced by a new inflate.
        convertView.setTag(this);
    }

    /**
     * The holder of a recycled row, or of a new row inflated from the layout.
     */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            return (ViewHolder) convertView.getTag();
        }
        return new ViewHolder(context, parent, layoutId);
    }

    public View getConvertView() {
        return convertView;
    }

    public View getView(int viewId) {
        // A null lookup is stored too, but still reads back as null, so an id that is absent from
        // the row is searched again on every call.
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }
        return view;
    }
}
