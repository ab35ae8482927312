/*
 * Shows a full-screen dialog for searching the book's text. A keyword goes to TextGrepPresenter,
 * and its asynchronous result list replaces the shown matches. Tapping a match dismisses the
 * dialog and hands the match to the OnGrepListener as an IntTriple, while every other way out
 * counts as a cancel. The selected flag ties this together: it is set before dismiss, so the
 * overridden dismiss skips onCancel for a chosen match. The keyword the presenter holds is
 * restored into the field when the dialog is built, but a search runs only when the user asks for
 * one.
 */
package com.alnedex.hmreader.app.biz.book.reading.ui;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.iflytek.epub.bean.IntTriple;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.biz.book.reading.grep.TextGrepPresenter;
import com.alnedex.hmreader.app.biz.book.readstat.BookReadStat;

import java.util.ArrayList;
import java.util.List;

/**
 * 书内全文搜索：输入关键词，列出命中（章节和上下文），点一条跳到那里。
 */
public class TextGrepDialog extends Dialog {

    /**
     * After a dismissal with a listener set, onSelected follows a tapped match and onCancel
     * follows any other way out, including the cancel button and back.
     */
    public interface OnGrepListener {
        void onCancel();

        void onSelected(IntTriple result);
    }

    /**
     * Passed to every search together with the keyword.
     */
    private final int currentChapter;
    private final TextGrepPresenter presenter;
    /**
     * Backs the adapter. Each finished search replaces its whole content, and a tap reads it by
     * position.
     */
    private final List<TextGrepPresenter.Match> matches = new ArrayList<>();
    private OnGrepListener listener;
    private EditText keywordEdit;
    private TextView stateView;
    private BaseAdapter adapter;
    /**
     * Set when a match is tapped, before dismiss, so that dismiss reports a selection instead of a
     * cancel. It is never reset, so once it is set no later dismissal calls onCancel.
     */
    private boolean selected;

    public TextGrepDialog(Fragment fragment, int currentChapter, int startOffset, TextGrepPresenter presenter) {
        super(fragment.getContext(), android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        this.currentChapter = currentChapter;
        this.presenter = presenter;
        // The content view is set inside the constructor, so the views looked up below exist as
        // soon as the dialog is built.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_text_grep);
        keywordEdit = findViewById(R.id.grep_keyword);
        stateView = findViewById(R.id.grep_state);
        if (StringUtils.isNotBlank(presenter.getKeyword())) {
            keywordEdit.setText(presenter.getKeyword());
        }
        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed. Other actions return false so the
                // editor handles them as usual.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.grep_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        findViewById(R.id.grep_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return matches.size();
            }

            @Override
            public Object getItem(int position) {
                return matches.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled through convertView. Each bind rewrites both the chapter and
                // the snippet text, so no stale match is left showing.
                View view = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.item_text_grep, parent, false);
                TextGrepPresenter.Match match = matches.get(position);
                ((TextView) view.findViewById(R.id.grep_chapter)).setText(
                        getContext().getString(R.string.text_grep_chapter, match.chapterIndex));
                ((TextView) view.findViewById(R.id.grep_snippet)).setText(match.snippet);
                return view;
            }
        };
        ListView list = findViewById(R.id.grep_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Order matters here. The flag must be set before dismiss, and the listener gets
                // the match only after the dialog has gone.
                selected = true;
                dismiss();
                if (listener != null) {
                    listener.onSelected(matches.get(position).toTriple());
                }
            }
        });
    }

    public void setOnGrepListener(OnGrepListener listener) {
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (!selected && listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Trims the keyword, and when nothing is left it shows the empty-keyword state instead of
     * searching. A non-empty keyword is reported to BookReadStat first, then the state shows
     * "searching" until one of the presenter callbacks replaces it.
     */
    private void search() {
        final String keyword = keywordEdit.getText().toString().trim();
        if (keyword.isEmpty()) {
            stateView.setText(R.string.text_grep_empty_keyword);
            return;
        }
        BookReadStat.reportTextSearch(presenter.getBook(), keyword);
        stateView.setText(R.string.text_grep_searching);
        presenter.search(keyword, currentChapter, new TextGrepPresenter.SearchListener() {
            @Override
            public void onSearchDone(List<TextGrepPresenter.Match> result) {
                // An empty result clears the list and shows the no-result text. Otherwise the
                // state shows the count, for example 3 matches give the result-count text filled
                // with 3.
                matches.clear();
                matches.addAll(result);
                adapter.notifyDataSetChanged();
                stateView.setText(result.isEmpty() ? getContext().getString(R.string.text_grep_no_result)
                        : getContext().getString(R.string.text_grep_result_count, result.size()));
            }

            @Override
            public void onSearchFailed() {
                // A failure leaves the previous matches in the list and only changes the state
                // text.
                stateView.setText(R.string.text_grep_failed);
            }
        });
    }
}
