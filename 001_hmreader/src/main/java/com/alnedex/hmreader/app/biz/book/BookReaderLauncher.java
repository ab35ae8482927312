/*
 * Gives other modules one entry point to open the read-and-listen page, fetch a book's details and
 * build the store page. Opening a book only forwards to BookReadListenActivity with the source and
 * log bundle. The detail query turns the server's reply into an ApiResult whose code the caller
 * checks.
 */
package com.alnedex.hmreader.app.biz.book;

import android.app.Activity;
import android.os.Bundle;

import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.remote.BookApi;
import com.alnedex.hmreader.app.biz.book.domain.BookDetailInfo;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadListenActivity;
import com.alnedex.hmreader.app.biz.book.store.ui.StoreFragment;
import com.alnedex.hmreader.app.rx.ApiResult;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

/**
 * Entry points of the book module for other modules: open a book to read or listen, read a
 * book's details, create the store page.
 */
public class BookReaderLauncher {

    private static final BookReaderLauncher INSTANCE = new BookReaderLauncher();

    public static BookReaderLauncher getInstance() {
        return INSTANCE;
    }

    public void openRead(Activity activity, IBook book, String from, Bundle logBundle) {
        BookReadListenActivity.readBook(activity, book, from, logBundle);
    }

    public void openListen(Activity activity, IBook book, String from, Bundle logBundle) {
        BookReadListenActivity.listenBook(activity, book, from, logBundle);
    }

    /**
     * The book's details from the server (api/book/detail); the tag comes back in the result.
     */
    public Observable<ApiResult<BookDetailInfo>> queryBookDetail(String userId, String bookId, final Object tag) {
        return BookApi.<BookDetailInfo>request("api/book/detail", false, BookDetailInfo.class, "bookId", bookId, "userId", userId)
                .map(new Function<DTO<BookDetailInfo>, ApiResult<BookDetailInfo>>() {
                    @Override
                    public ApiResult<BookDetailInfo> apply(DTO<BookDetailInfo> dto) throws Exception {
                        // A detail without its book counts as a failed answer.
                        boolean ok = dto.success() && dto.data != null && dto.data.getBook() != null;
                        // Code 0 only when the answer succeeded and carries a book. A successful
                        // answer without a book gets BookApi.ERROR_SERVER, and a failed answer
                        // keeps dto.errorType.
                        ApiResult<BookDetailInfo> result = new ApiResult<>(ok ? 0 : dto.success() ? BookApi.ERROR_SERVER : dto.errorType);
                        // data is set even when the code is non-zero, so callers should check the
                        // code before trusting it.
                        result.data = dto.data;
                        // The tag comes back unchanged, so a caller running several queries can
                        // match each answer to its request.
                        result.tag = tag;
                        return result;
                    }
                });
    }

    public StoreFragment createStoreFragment(StoreFragment.ChannelListener listener) {
        StoreFragment fragment = new StoreFragment();
        // The listener is set right after construction, before the fragment reaches any caller.
        fragment.setChannelListener(listener);
        return fragment;
    }
}
