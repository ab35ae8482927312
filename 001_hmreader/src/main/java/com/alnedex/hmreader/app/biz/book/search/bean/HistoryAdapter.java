/*
 * Feeds the texts of WebSearchHistoryItem entries to a FlowLayout as tags, in list order.
 */
package com.alnedex.hmreader.app.biz.book.search.bean;

import com.alnedex.hmreader.app.biz.book.search.ui.FlowLayout;

import java.util.List;

/**
 * Shows the search history entries as tags.
 */
public class HistoryAdapter implements FlowLayout.TagAdapter {

    private final List<WebSearchHistoryItem> items;

    public HistoryAdapter(List<WebSearchHistoryItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty. getText assumes a non-null list and a position below this
        // count.
        return items == null ? 0 : items.size();
    }

    @Override
    public String getText(int pos) {
        return items.get(pos).getText();
    }

    @Override
    public Integer getTextColor(int pos) {
        // Returns null for every tag, so this adapter supplies no per-tag colors.
        return null;
    }

    @Override
    public Integer getBGColor(int pos) {
        return null;
    }
}
