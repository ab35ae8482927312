/*
 * Turns the different book and activity types into cover image URLs, and builds the share link for
 * a reading position. Store covers go through sized, which resolves a relative path against the
 * server and appends the view's size. Web books get their resolved cover unchanged, and local
 * books get a file URI of a cover file. A view that is null or not yet measured passes 0 and gets
 * the unsized URL.
 */
package com.alnedex.hmreader.app.biz.common.url;

import android.net.Uri;
import android.view.View;

import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.LocalBook;
import com.alnedex.hmreader.app.bean.WebBook;
import com.alnedex.hmreader.app.biz.book.domain.BookRecommend;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.app.biz.config.ConfigManager;
import com.alnedex.hmreader.app.biz.oppact.domain.OppAct;
import com.alnedex.hmreader.common.storage.AudioStorage;

import java.io.File;

/**
 * Cover and share URLs of books. Store covers are asked for in the size they are shown at
 * ("w"/"h" query parameters).
 */
public class BookUrlHelper {

    public static String getCoverUrl(View view, IBook book) {
        // A view that has not been measured reports a width and height of 0, so the URL comes back
        // without size parameters.
        return getCoverUrl(view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight(), book);
    }

    public static String getCoverUrl(View view, OppAct activity) {
        return activity == null ? null : sized(activity.coverUrl, view == null ? 0 : view.getWidth(),
                view == null ? 0 : view.getHeight());
    }

    public static String getCoverUrl(View view, BookRecommend book) {
        return book == null ? null : sized(book.coverUrl, view == null ? 0 : view.getWidth(),
                view == null ? 0 : view.getHeight());
    }

    /**
     * Any other IBook type, or null, gets no cover.
     */
    public static String getCoverUrl(int width, int height, IBook book) {
        if (book instanceof Book) {
            return sized(((Book) book).coverUrl, width, height);
        } else if (book instanceof WebBook) {
            return ConfigManager.resolveUrl(((WebBook) book).cover);
        } else if (book instanceof LocalBook) {
            File cover = AudioStorage.getCoverFile(((LocalBook) book).getPath());
            // Null when no file exists at the cover path AudioStorage gives for the book.
            return cover.exists() ? Uri.fromFile(cover).toString() : null;
        }
        return null;
    }

    private static String sized(String cover, int width, int height) {
        if (StringUtils.isBlank(cover)) {
            return null;
        }
        String url = ConfigManager.resolveUrl(cover);
        // The size is added only to URLs starting with "http" (so https too) when both sides are
        // positive. For example, "covers/1.jpg" at 200x300 becomes the server base plus
        // "covers/1.jpg?w=200&h=300". A file: URL, or a size of 0, is returned just as resolved.
        if (width <= 0 || height <= 0 || !url.startsWith("http")) {
            return url;
        }
        return Uri.parse(url).buildUpon().appendQueryParameter("w", String.valueOf(width))
                .appendQueryParameter("h", String.valueOf(height)).build().toString();
    }

    /** The share parameter ("cid") of a book: book id, chapter index and offset. */
    public static String getShareParam(int chapterIndex, int offset, IBook book) {
        // A null book gives an empty id: chapter 3 at offset 120 gives "_3_120", and with id "b7"
        // it gives "b7_3_120".
        return (book == null ? "" : book.getBookId()) + "_" + chapterIndex + "_" + offset;
    }

    /** The H5 page a shared book opens. */
    public static String buildShareUrl(int chapterIndex, int offset, IBook book) {
        // The parameter is encoded because it is pasted into the query by hand.
        return AppConfig.getPageUrl("share/book.html?cid=" + Uri.encode(getShareParam(chapterIndex, offset, book)));
    }
}
