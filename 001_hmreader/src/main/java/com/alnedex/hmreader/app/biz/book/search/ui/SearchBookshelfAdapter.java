/*
 * Lists bookshelf books that match a search keyword and highlights the keyword in each title and
 * author. A display mode can collapse the list to its first match. Tapping the read button opens
 * the reader for that book. Tapping the row opens the detail page when the item is a Book and the
 * reader for any other IBook.
 */
package com.alnedex.hmreader.app.biz.book.search.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.widget.HighLightTextView;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.BaseListAdapter;
import com.alnedex.hmreader.app.base.HMThemeBaseActivity;
import com.alnedex.hmreader.app.base.ViewHolder;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.book.detail.ui.BookDetailActivity;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadListenActivity;
import com.alnedex.hmreader.app.biz.common.url.BookUrlHelper;
import com.alnedex.hmreader.common.util.ImageLoader;

import java.util.List;

public class SearchBookshelfAdapter extends BaseListAdapter<IBook> {

    private String keyword;
    private Context context;

    SearchBookshelfAdapter(Context context, List<IBook> bookshelf, String keyword) {
        super(context, bookshelf, R.layout.item_list_search_bookshelf);
        this.keyword = keyword;
        this.context = context;
    }

    /**
     * 0 shows every match, 1 (collapsed) only the first.
     */
    private int displayMode;

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    @Override
    public int getCount() {
        // In mode 1 the count is capped at one, so 5 matches show 1 row and 0 matches show 0; any
        // other mode shows them all.
        int count = super.getCount();
        return displayMode == 1 ? Math.min(count, 1) : count;
    }

    @Override
    public void convert(final ViewHolder viewHolder, final IBook book, int position) {
        RelativeLayout layout = (RelativeLayout) viewHolder.getView(R.id.layout);
        HighLightTextView tv_name = (HighLightTextView) layout.findViewById(R.id.bookTitle);
        HighLightTextView tv_desc = (HighLightTextView) layout.findViewById(R.id.bookAuthor);
        ImageView iv_cover = (ImageView) layout.findViewById(R.id.cover);
        View tv_read = layout.findViewById(R.id.btn_read);
        if (book != null) {
            tv_name.setText(book.getName());
            // A blank or missing author falls back to the unknown string, which is then
            // highlighted like the name.
            tv_desc.setText(StringUtils.isNotBlank(book.getAuthor()) ? book.getAuthor() : context.getString(R.string.unknown));
            ImageLoader.loadImage(BookUrlHelper.getCoverUrl(iv_cover, book), iv_cover);
            tv_name.highLight(keyword);
            tv_desc.highLight(keyword);
        }
        // Both listeners are set again on every bind, so a reused row always acts on its current
        // book; a null book makes both clicks do nothing.
        tv_read.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (book != null) {
                    BookReadListenActivity.readBook(context, book, "from_bookshelf", null);
                }
            }
        });
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (book != null) {
                    // The keyboard is hidden before the detail page opens, but only when the
                    // context is an HMThemeBaseActivity.
                    if (book instanceof Book) {
                        if (context instanceof HMThemeBaseActivity) {
                            ((HMThemeBaseActivity) context).hideSoftKeyboard();
                        }
                        BookDetailActivity.start(context, book.getBookId(), null);
                    } else {
                        BookReadListenActivity.readBook(context, book, "from_bookshelf", null);
                    }
                }
            }
        });
    }
}
