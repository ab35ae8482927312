/*
 * Stores the history as one JSON array of strings under a single preference key, and every change
 * reads and rewrites it whole. loadHistory wraps each string in a WebSearchHistoryItem and hands
 * the list to the view if one is attached. The write methods only change storage, so the caller
 * reloads to see a change.
 */
package com.alnedex.hmreader.app.biz.book.search.presenter;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iflytek.lab.IflyApplication;
import com.iflytek.lab.framework.mvp.BasePresenter;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.biz.book.search.bean.WebSearchHistoryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The search history: keywords and web addresses searched, newest first, at most 20, kept in
 * the preferences.
 */
public class HistoryPresenter extends BasePresenter<HistoryPresenter.HistoryView> {

    private static final String PREFS = "search_history";
    private static final String KEY = "history";
    private static final int MAX_COUNT = 20;

    private static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return IflyApplication.getApp().getSharedPreferences(PREFS, 0);
    }

    private static List<String> read() {
        String json = prefs().getString(KEY, null);
        List<String> list = null;
        try {
            list = json == null ? null : new Gson().<List<String>>fromJson(json, new TypeToken<List<String>>() {
            }.getType());
        } catch (Exception e) {
            // Json that cannot be parsed is treated as an empty history, and the next write
            // replaces it.
            list = null;
        }
        // Always returns a list the callers edit and then write back.
        return list == null ? new ArrayList<String>() : list;
    }

    private static void write(List<String> list) {
        // apply() commits to disk in the background, and the next read of the same preferences
        // already sees the new value in memory.
        prefs().edit().putString(KEY, new Gson().toJson(list)).apply();
    }

    public void loadHistory() {
        List<WebSearchHistoryItem> items = new ArrayList<>();
        for (String text : read()) {
            items.add(new WebSearchHistoryItem(text));
        }
        HistoryView view = getView();
        if (view != null) {
            view.onHistoryLoaded(items);
        }
    }

    /**
     * Puts the text first; an earlier equal entry is dropped.
     */
    public void saveHistory(String text) {
        if (StringUtils.isBlank(text)) {
            return;
        }
        text = text.trim();
        List<String> list = read();
        // Removing the equal entry first keeps entries unique: saving "abc" to [x, abc, y] gives
        // [abc, x, y].
        list.remove(text);
        list.add(0, text);
        // Drops the oldest entries from the end, so a 21st entry pushes out the last one and
        // leaves 20.
        while (list.size() > MAX_COUNT) {
            list.remove(list.size() - 1);
        }
        write(list);
    }

    public void deleteKeyword(String text) {
        List<String> list = read();
        // Matches the exact stored text without trimming, and writes only when an entry was
        // removed.
        if (list.remove(text)) {
            write(list);
        }
    }

    public void clearHistory() {
        // Writes an empty array rather than removing the key.
        write(new ArrayList<String>());
    }

    public interface HistoryView {
        void onHistoryLoaded(List<WebSearchHistoryItem> list);
    }
}
