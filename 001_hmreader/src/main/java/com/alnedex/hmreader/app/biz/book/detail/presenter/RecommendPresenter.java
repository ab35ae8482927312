/*
 * Requests recommendations for one book and reports the result to the attached RecommendView;
 * unlike the detail presenter, it has no start or end callbacks.
 */
package com.alnedex.hmreader.app.biz.book.detail.presenter;

import com.iflytek.lab.framework.mvp.BasePresenter;
import com.iflytek.lab.util.rx.RxUtils;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.remote.BookApi;
import com.alnedex.hmreader.app.biz.book.domain.BookRecommendReturn;

import io.reactivex.functions.Consumer;

/**
 * Loads the books recommended on a book's detail page (api/book/recommend).
 */
public class RecommendPresenter extends BasePresenter<RecommendPresenter.RecommendView> {

    public void requestRecommend(Book book) {
        // book must be non-null, because its id is read before the request is made.
        BookApi.<BookRecommendReturn>request("api/book/recommend", false, BookRecommendReturn.class,
                "bookId", book.getBookId()).subscribe(new Consumer<DTO<BookRecommendReturn>>() {
            @Override
            public void accept(DTO<BookRecommendReturn> dto) throws Exception {
                RecommendView view = getView();
                // Answers that arrive with no view attached are dropped.
                if (view == null) {
                    return;
                }
                if (dto.success() && dto.data != null) {
                    view.onRecommendLoaded(dto.data);
                } else {
                    // The code is errorType as text, and the message is fixed whatever the error.
                    view.onRecommendFailed(String.valueOf(dto.errorType), "推荐书籍加载失败");
                }
            }
        }, RxUtils.noThrow());
    }

    public interface RecommendView {
        void onRecommendLoaded(BookRecommendReturn brr);

        void onRecommendFailed(String code, String errMsg);
    }
}
