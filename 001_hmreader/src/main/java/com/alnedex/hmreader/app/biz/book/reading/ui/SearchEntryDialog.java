/*
 * The reader's "more" menu, shown at the top end of the screen, with three entries: search in
 * book, add or remove bookmark, and report an error. Each entry first dismisses the menu, allowing
 * state loss, and then acts. Search reports a statistic and calls the listener. The bookmark entry
 * sends a local broadcast whose action depends on whether the activity's bookmark view was visible
 * when the menu opened. Error hands the activity to the BookReadModel.
 */
package com.alnedex.hmreader.app.biz.book.reading.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.book.readstat.BookReadStat;
import com.alnedex.hmreader.app.biz.converter.bookview.epub.BookReadModel;

/**
 * 阅读器“更多”菜单：书内搜索、加书签、纠错。
 */
public class SearchEntryDialog extends DialogFragment {

    public interface OnSearchListener {
        void onSearch();
    }

    /**
     * Set only through newInstance; a null book skips the search statistic and a null model makes
     * the error entry do nothing.
     */
    private IBook book;
    private BookReadModel model;
    private OnSearchListener listener;

    public static SearchEntryDialog newInstance(IBook book, BookReadModel model) {
        SearchEntryDialog dialog = new SearchEntryDialog();
        dialog.book = book;
        dialog.model = model;
        return dialog;
    }

    /**
     * Returns this so it can be chained after newInstance.
     */
    public SearchEntryDialog setOnSearchListener(OnSearchListener listener) {
        this.listener = listener;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setGravity(Gravity.TOP | Gravity.END);
        }
        View view = inflater.inflate(R.layout.dialog_search_entry, container, false);
        view.findViewById(R.id.more_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allowing state loss lets the tap still close the menu after the activity has
                // saved its state.
                dismissAllowingStateLoss();
                if (book != null) {
                    BookReadStat.reportTextSearchClick(book);
                }
                if (listener != null) {
                    listener.onSearch();
                }
            }
        });
        // A page that shows its bookmark offers to remove it.
        View pageMark = getActivity() == null ? null : getActivity().findViewById(R.id.book_mark_view);
        // Read once when the view is built; if the page's bookmark changes while the menu is open,
        // the entry keeps its first action.
        final boolean marked = pageMark != null && pageMark.getVisibility() == View.VISIBLE;
        TextView bookmarkEntry = (TextView) view.findViewById(R.id.more_bookmark);
        bookmarkEntry.setText(marked ? R.string.more_delete_bookmark : R.string.more_bookmark);
        bookmarkEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
                // A LocalBroadcastManager broadcast reaches only receivers registered in this
                // app's process.
                LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(new Intent(marked
                        ? "com.alnedex.hmread.DELETE_BOOKMARK" : "com.alnedex.hmread.ADD_BOOKMARK"));
            }
        });
        view.findViewById(R.id.more_error).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
                FragmentActivity activity = getActivity();
                // Runs only when a model is set and the host is an HMBaseActivity; otherwise the
                // tap just closes the menu.
                if (model != null && activity instanceof HMBaseActivity) {
                    model.onActivityAttached((HMBaseActivity) activity);
                }
            }
        });
        return view;
    }
}
