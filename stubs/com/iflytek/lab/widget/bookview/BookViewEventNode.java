// Stands in for the maker's reader page view library: a tappable area of a drawn page (buttons, links,
// images). A page renders into a tree of nodes; the view hands each tap to it before turning pages.
package com.iflytek.lab.widget.bookview;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class BookViewEventNode {

    public interface OnClickListener {
        void onClick(BookViewEventNode node);
    }

    public final RectF bounds = new RectF();
    private OnClickListener listener;
    private List<BookViewEventNode> children;

    public BookViewEventNode() {
    }

    public BookViewEventNode(RectF bounds, OnClickListener listener) {
        if (bounds != null) {
            this.bounds.set(bounds);
        }
        this.listener = listener;
    }

    public BookViewEventNode addChild(BookViewEventNode child) {
        if (child != null) {
            if (children == null) {
                children = new ArrayList<>();
            }
            children.add(child);
        }
        return this;
    }

    /**
     * The last added child that contains the point gets the tap first; returns true when someone
     * handled it.
     */
    public boolean dispatchClick(float x, float y) {
        if (children != null) {
            for (int i = children.size() - 1; i >= 0; i--) {
                if (children.get(i).dispatchClick(x, y)) {
                    return true;
                }
            }
        }
        if (listener != null && bounds.contains(x, y)) {
            listener.onClick(this);
            return true;
        }
        return false;
    }
}
