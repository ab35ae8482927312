/*
 * Shows a book's catalog as one or two swipeable pages (chapters, then bookmarks), with tabs that
 * follow the pager. The factories keep the book and the bookmarks flag in the fragment arguments,
 * and the three listeners in plain fields. When the pager builds a page, its ListView and empty
 * view are stored in fields and filled through CatalogListHelper, so refreshCatalog and
 * updateBookmarks can refill those same views later. Each listener gets the 1-based chapter index
 * and offset of the entry tapped.
 */
package com.alnedex.hmreader.app.biz.book.catalog.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.book.reading.ui.widget.CatalogPanel;

/**
 * The catalog of a book in pages: its chapters, and (when asked) its bookmarks. Picking an entry
 * hands its chapter index (1-based) and offset to the listener of that page.
 */
public class CatalogFragment extends Fragment {

    /**
     * Argument keys; KEY_SHOW_BOOKMARKS decides both the page count and whether the bookmark tab
     * is visible.
     */
    private static final String KEY_BOOK = "book";
    private static final String KEY_SHOW_BOOKMARKS = "show.bookmarks";

    /**
     * Receives taps on page 0 (chapters); bookmarkListener receives taps on page 1.
     */
    private CatalogListHelper.ItemSelectListener chapterListener;
    private CatalogListHelper.ItemSelectListener bookmarkListener;
    /**
     * Set only by newInstance; create leaves it null, so onViewCreated skips it.
     */
    private PagerListener pagerListener;
    private IBook book;
    /**
     * These page views stay null until the pager builds the matching page, which is why the
     * refresh methods check them.
     */
    private ListView catalogList;
    private TextView catalogEmpty;
    private ListView bookmarkList;
    private TextView bookmarkEmpty;

    public interface PagerListener {
        void onPagerAttached(ViewPager pager);
    }

    /**
     * The reader's catalog drawer: chapters and bookmarks.
     */
    public static CatalogFragment newInstance(IBook book, String from, final CatalogPanel.CatalogSelectListener bookmarkListener,
                                              CatalogListHelper.ItemSelectListener chapterListener, PagerListener pagerListener) {
        // Wraps the drawer's CatalogSelectListener so bookmark taps pass chapterIndex and
        // chapterOffset through unchanged; with a null bookmarkListener, bookmark taps do nothing.
        CatalogFragment fragment = create(book, true, chapterListener, new CatalogListHelper.ItemSelectListener() {
            @Override
            public void onItemSelected(int chapterIndex, int chapterOffset) {
                if (bookmarkListener != null) {
                    bookmarkListener.onSelect(chapterIndex, chapterOffset);
                }
            }
        });
        // getArguments() cannot be null here, because create has just set the arguments.
        fragment.getArguments().putString("from", from);
        fragment.pagerListener = pagerListener;
        return fragment;
    }

    public static CatalogFragment create(IBook book, boolean showBookmarks, CatalogListHelper.ItemSelectListener chapterListener,
                                  CatalogListHelper.ItemSelectListener bookmarkListener) {
        CatalogFragment fragment = new CatalogFragment();
        Bundle args = new Bundle();
        // The book travels through the Bundle as a Serializable, so its class must be
        // serializable.
        args.putSerializable(KEY_BOOK, book);
        args.putBoolean(KEY_SHOW_BOOKMARKS, showBookmarks);
        fragment.setArguments(args);
        fragment.chapterListener = chapterListener;
        fragment.bookmarkListener = bookmarkListener;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_catalog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The book is read back from the arguments every time the view is created, and the refresh
        // methods reuse it.
        book = (IBook) getArguments().getSerializable(KEY_BOOK);
        final boolean showBookmarks = getArguments().getBoolean(KEY_SHOW_BOOKMARKS);
        final TextView catalogTab = (TextView) view.findViewById(R.id.catalog_tab);
        final TextView bookmarkTab = (TextView) view.findViewById(R.id.bookmark_tab);
        final ViewPager pager = (ViewPager) view.findViewById(R.id.catalog_pager);
        // With the bookmarks page off, the tab is hidden and getCount gives 1, so position 1 never
        // reaches instantiateItem.
        bookmarkTab.setVisibility(showBookmarks ? View.VISIBLE : View.GONE);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return showBookmarks ? 2 : 1;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own root view, so identity is the whole test.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = LayoutInflater.from(container.getContext()).inflate(R.layout.page_catalog_list, container, false);
                ListView list = (ListView) page.findViewById(R.id.list);
                TextView empty = (TextView) page.findViewById(R.id.empty_text);
                // Position 0 is always the chapter list and position 1 the bookmarks; the fields
                // are reassigned on each call, so a refresh reaches the page built most recently.
                if (position == 0) {
                    catalogList = list;
                    catalogEmpty = empty;
                    CatalogListHelper.showCatalog(list, empty, book, chapterListener);
                } else {
                    bookmarkList = list;
                    bookmarkEmpty = empty;
                    CatalogListHelper.showBookmarks(list, empty, book, bookmarkListener);
                }
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps exactly one tab selected to match the visible page.
                catalogTab.setSelected(position == 0);
                bookmarkTab.setSelected(position == 1);
            }
        });
        // The pager starts on page 0 without firing onPageSelected, so the chapter tab is marked
        // selected by hand.
        catalogTab.setSelected(true);
        catalogTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(0);
            }
        });
        bookmarkTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1);
            }
        });
        // Called last, so the listener gets the pager with its adapter and page listener already
        // in place.
        if (pagerListener != null) {
            pagerListener.onPagerAttached(pager);
        }
    }

    /**
     * Shows the catalog again, at the chapter now being read.
     */
    public void refreshCatalog() {
        // Does nothing until page 0 has been built. Otherwise it reloads through showCatalog,
        // which scrolls again to the progress chapter.
        if (catalogList != null && book != null) {
            CatalogListHelper.showCatalog(catalogList, catalogEmpty, book, chapterListener);
        }
    }

    /**
     * Reads the bookmarks again after one was added or deleted.
     */
    public void updateBookmarks() {
        // Does nothing until the bookmark page exists. The bookmarks are queried again from
        // BookmarkManager.
        if (bookmarkList != null && book != null) {
            CatalogListHelper.showBookmarks(bookmarkList, bookmarkEmpty, book, bookmarkListener);
        }
    }
}
