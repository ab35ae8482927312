/*
 * Shows the rows built by SearchBookPresenter. Each TypeObject carries a type constant and an
 * object of the matching class: Book for TYPE_BOOK, CategoryKeyword for TYPE_CATEGORY and
 * SearchTag for TYPE_TAG, and getView casts according to that type. Books use one layout, while
 * categories and tags share a second, so there are two view types. A click reports the item
 * together with its index among items of the same type, not its list position. Later pages are
 * added with appendData.
 */
package com.alnedex.hmreader.app.biz.book.search.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.TypeObject;
import com.alnedex.hmreader.app.biz.book.search.bean.CategoryKeyword;
import com.alnedex.hmreader.app.biz.book.search.bean.SearchTag;
import com.alnedex.hmreader.app.biz.common.url.BookUrlHelper;
import com.alnedex.hmreader.common.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The book search results: category and tag entries, then books.
 */
public class SearchResultAdapter extends BaseAdapter {

    /**
     * These are row types set by SearchBookPresenter; they are data tags, separate from the view
     * type indexes returned by getItemViewType.
     */
    public static final int TYPE_BOOK = 1;
    public static final int TYPE_CATEGORY = 2;
    public static final int TYPE_TAG = 3;

    private final Context context;
    private final List<TypeObject> items;
    private final String keyword;
    private ResultItemListener listener;

    public SearchResultAdapter(Context context, List<TypeObject> items, String keyword) {
        this.context = context;
        // The adapter keeps its own list, so appendData never changes the caller's list; null
        // gives an empty adapter.
        this.items = items == null ? new ArrayList<TypeObject>() : new ArrayList<>(items);
        this.keyword = keyword;
    }

    public void setResultItemListener(ResultItemListener listener) {
        this.listener = listener;
    }

    /**
     * A null page is ignored; otherwise its rows are appended at the end and the list is redrawn.
     */
    public void appendData(List<TypeObject> more) {
        if (more != null) {
            items.addAll(more);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public TypeObject getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // There are two layouts: one for books, and one entry layout shared by categories and
        // tags.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns only 0 or 1, both below getViewTypeCount, so the list hands back a recycled row
        // of the right layout.
        return getItem(position).type == TYPE_BOOK ? 0 : 1;
    }

    /** the position of the item among the items of its own type */
    private int positionInType(int position) {
        // Counts the earlier items of the same type by walking the list up to position. Example:
        // with rows category, tag, book, book, book, position 3 is a book with one book before it,
        // so the result is 1.
        int type = getItem(position).type;
        int index = 0;
        for (int i = 0; i < position; i++) {
            if (items.get(i).type == type) {
                index++;
            }
        }
        return index;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final TypeObject item = getItem(position);
        if (item.type == TYPE_BOOK) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_search_result_book, parent, false);
            }
            final Book book = (Book) item.object;
            ImageView cover = (ImageView) convertView.findViewById(R.id.cover);
            ((TextView) convertView.findViewById(R.id.book_name)).setText(book.getName());
            String author = book.getAuthor();
            ((TextView) convertView.findViewById(R.id.book_author)).setText(StringUtils.isNotBlank(author)
                    ? author : context.getString(R.string.unknown));
            ((TextView) convertView.findViewById(R.id.book_desc)).setText(book.getDescription());
            ImageLoader.loadImage(BookUrlHelper.getCoverUrl(cover, book), cover);
            // The click listener is replaced on every bind, so a recycled row reports its current
            // book and position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onResultItemClick(positionInType(position), book);
                    }
                }
            });
        } else {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_search_result_entry, parent, false);
            }
            TextView title = (TextView) convertView.findViewById(R.id.entry_title);
            if (item.type == TYPE_CATEGORY) {
                final CategoryKeyword category = (CategoryKeyword) item.object;
                // A category or tag without a name shows the search keyword in its place.
                title.setText(context.getString(R.string.search_entry_category, category.name != null ? category.name : keyword));
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onCategoryItemClick(positionInType(position), category);
                        }
                    }
                });
            } else {
                final SearchTag tag = (SearchTag) item.object;
                title.setText(context.getString(R.string.search_entry_tag, tag.name != null ? tag.name : keyword));
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // Tags are reported through onSearchItemClick.
                            listener.onSearchItemClick(positionInType(position), tag);
                        }
                    }
                });
            }
        }
        return convertView;
    }

    public interface ResultItemListener {
        void onResultItemClick(int itemPosition, Book book);

        void onCategoryItemClick(int positionInCategory, CategoryKeyword entity);

        void onSearchItemClick(int positionInSearch, SearchTag tag);
    }
}
