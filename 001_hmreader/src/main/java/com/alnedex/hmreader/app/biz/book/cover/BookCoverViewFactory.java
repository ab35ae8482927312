/*
 * Inflates one of two cover layouts and starts loading the book's cover image into it; the read
 * and listen covers differ only in layout.
 */
package com.alnedex.hmreader.app.biz.book.cover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.common.url.BookUrlHelper;
import com.alnedex.hmreader.common.util.ImageLoader;

/**
 * The cover of the book being read or listened to, for the quick entry of the main screen: a
 * plain cover for reading, a round disc (which the caller may turn) for listening.
 */
public class BookCoverViewFactory {

    public static View createReadCover(Context context, IBook book) {
        return create(context, book, R.layout.view_read_cover);
    }

    public static View createListenCover(Context context, IBook book) {
        return create(context, book, R.layout.view_listen_cover);
    }

    private static View create(Context context, IBook book, int layout) {
        // No parent is given, so the layout's root params are not applied, and the caller attaches
        // the view.
        View view = LayoutInflater.from(context).inflate(layout, null);
        // Both layouts must hold an ImageView with the id cover_image.
        ImageView cover = (ImageView) view.findViewById(R.id.cover_image);
        ImageLoader.loadImage(BookUrlHelper.getCoverUrl(cover, book), cover);
        return view;
    }
}
