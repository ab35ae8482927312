/*
 * Builds and shows a dialog anchored to the start edge that lists the catalog item names, scrolled
 * to the book's last read chapter, and returns it. When there is no live activity or no catalog it
 * returns null. List positions are 0-based, while chapter indices in the model and in progress are
 * 1-based, so the code converts in both directions. A tap closes the dialog, jumps the model to
 * the chapter and reloads the read view's pages.
 */
package com.alnedex.hmreader.app.biz.book.reading.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.PageHost;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.ICatalog;
import com.alnedex.hmreader.app.bean.ICatalogItem;
import com.alnedex.hmreader.app.biz.book.reading.ui.shelf.ReadBookView;
import com.alnedex.hmreader.app.biz.converter.bookview.epub.BookReadModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读器左侧的目录面板：列出章节名，点一章就跳过去。
 */
public class CatalogPanel {

    public interface CatalogSelectListener {
        /** chapterIndex is 1-based. */
        void onSelect(int chapterIndex, int chapterOffset);
    }

    /**
     * model is used without a null check on tap, so it must not be null. book and bookView may be
     * null.
     */
    public static Dialog show(PageHost host, final BookReadModel model, IBook book, final ReadBookView bookView, ICatalog catalog) {
        Activity activity = host == null ? null : host.getActivity();
        if (activity == null || catalog == null || activity.isFinishing()) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < catalog.size(); i++) {
            ICatalogItem item = catalog.get(i);
            // A null item still gets an empty row, so list positions keep lining up with chapter
            // numbers.
            names.add(item == null ? "" : item.getName());
        }
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_catalog_panel);
        ListView list = dialog.findViewById(R.id.catalog_list);
        list.setAdapter(new ArrayAdapter<>(activity, R.layout.item_catalog_panel, R.id.catalog_name, names));
        // A last read chapter of 5 selects position 4. No progress gives 0, and a stored 0 gives
        // -1, which is clamped to 0 below.
        int current = book == null || book.getProgress() == null ? 0 : book.getProgress().getLastReadChapterIndex() - 1;
        list.setSelection(Math.max(0, current));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // Position 0 jumps to chapter 1. Reloading afterwards makes the view draw the
                // chapter that was jumped to.
                model.jumpToChapter(position + 1);
                if (bookView != null) {
                    bookView.reloadPages();
                }
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            // START places the panel on the leading edge, which is the left side in left-to-right
            // layouts.
            window.setGravity(Gravity.START);
        }
        dialog.show();
        return dialog;
    }
}
