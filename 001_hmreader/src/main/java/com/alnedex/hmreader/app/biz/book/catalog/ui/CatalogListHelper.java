/*
 * Fills a ListView with either a book's chapter names or its bookmarks, and turns a tap on a row
 * into a chapter index and character offset for an ItemSelectListener. showCatalog loads
 * asynchronously through CatalogRepository and builds the rows on the main thread; showBookmarks
 * queries and builds them on the calling thread. Each call replaces the list's adapter and click
 * listener, so the last call decides what the list shows and what a tap does.
 */
package com.alnedex.hmreader.app.biz.book.catalog.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.iflytek.lab.util.rx.RxUtils;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.bean.Bookmark;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.ICatalog;
import com.alnedex.hmreader.app.bean.ICatalogItem;
import com.alnedex.hmreader.app.bean.TextCatalog;
import com.alnedex.hmreader.app.biz.book.catalog.bookmark.data.BookmarkManager;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.CatalogRepository;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

/**
 * Fills the chapter list and the bookmark list of the catalog pages.
 */
public class CatalogListHelper {

    /**
     * Both lists report taps through this: catalog rows pass offset 0 (chapter start), bookmark
     * rows pass the bookmark's saved offset.
     */
    public interface ItemSelectListener {
        /** chapterIndex is 1-based */
        void onItemSelected(int chapterIndex, int chapterOffset);
    }

    /**
     * Loads the book's catalog into the list, scrolled to the chapter being read; the empty view
     * tells when there is none.
     */
    public static void showCatalog(final ListView list, final TextView emptyView, final IBook book, final ItemSelectListener listener) {
        // The loading text stays visible until the subscriber below runs and replaces it.
        emptyView.setText(R.string.catalog_loading);
        emptyView.setVisibility(View.VISIBLE);
        CatalogRepository.with(book).loadCatalog(book).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DTO<ICatalog>>() {
                    @Override
                    public void accept(DTO<ICatalog> dto) throws Exception {
                        List<String> names = new ArrayList<>();
                        // On a failed load or missing data, names stays empty, so the list is
                        // cleared and the empty view stays visible.
                        if (dto.success() && dto.data != null) {
                            for (int i = 0; i < dto.data.size(); i++) {
                                Object item = dto.data.get(i);
                                // A non-ICatalogItem entry still gets a row, with an empty name,
                                // so row positions keep matching dto.data indexes in the click
                                // handler.
                                String name = item instanceof ICatalogItem ? ((ICatalogItem) item).getName() : "";
                                // a chapter to be bought carries the paid mark
                                names.add(item instanceof TextCatalog.Item && !((TextCatalog.Item) item).isFree()
                                        ? list.getContext().getString(R.string.catalog_paid_chapter, name) : name);
                            }
                        }
                        // Success with no rows shows the "empty" text; a failure shows the "load
                        // failed" text. Either way the view is visible only when there are no
                        // names.
                        emptyView.setText(dto.success() ? R.string.catalog_empty : R.string.catalog_load_failed);
                        emptyView.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
                        list.setAdapter(new ArrayAdapter<>(list.getContext(), R.layout.item_catalog_entry, R.id.entry_text, names));
                        // Progress chapter indexes are 1-based and selection is 0-based: last-read
                        // chapter 5 selects row 4. A book with no progress starts at row 0, and
                        // max keeps an index of 0 from giving row -1.
                        int current = book.getProgress() == null ? 1 : book.getProgress().getLastReadChapterIndex();
                        list.setSelection(Math.max(0, current - 1));
                        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                if (listener != null) {
                                    // position + 1 is the 1-based index handed to getChapterIndex,
                                    // so row 0 passes 1; offset 0 opens the chapter at its start.
                                    listener.onItemSelected(((ICatalogItem) dto.data.get(position)).getChapterIndex(position + 1), 0);
                                }
                            }
                        });
                    }
                }, RxUtils.noThrow());
    }

    /**
     * Shows the book's bookmarks: chapter name and the marked sentence.
     */
    public static void showBookmarks(ListView list, TextView emptyView, IBook book, final ItemSelectListener listener) {
        // The final list is captured by the click handler, so row position n always maps to
        // bookmarks.get(n).
        final List<Bookmark> bookmarks = BookmarkManager.getInstance(book).queryBookmarks(book.getBookId(), 0);
        List<String> texts = new ArrayList<>();
        for (Bookmark bookmark : bookmarks) {
            // Two lines per row: the chapter name, then the label, or an empty line when the label
            // is null.
            texts.add(bookmark.getChapterName() + "\n" + (bookmark.getLabel() == null ? "" : bookmark.getLabel()));
        }
        emptyView.setText(R.string.bookmark_empty);
        emptyView.setVisibility(texts.isEmpty() ? View.VISIBLE : View.GONE);
        list.setAdapter(new ArrayAdapter<>(list.getContext(), R.layout.item_catalog_entry, R.id.entry_text, texts));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    Bookmark bookmark = bookmarks.get(position);
                    // The bookmark's own chapter index and offset are passed, so the reader lands
                    // on the marked place rather than the chapter start.
                    listener.onItemSelected(bookmark.getChapterIndex(), bookmark.getOffset());
                }
            }
        });
    }
}
