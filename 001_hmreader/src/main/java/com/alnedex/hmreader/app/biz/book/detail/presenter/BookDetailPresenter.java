/*
 * Combines the detail and discount requests with zip and reports one outcome to both the attached
 * DetailView and an optional BookDetailListener. Each request gives both of them the same
 * sequence: start, then success or failure, then end (onFinished for the listener). The listener
 * is fixed at construction, while the view is fetched from getView() at each step and skipped when
 * it is null.
 */
package com.alnedex.hmreader.app.biz.book.detail.presenter;

import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.framework.mvp.BasePresenter;
import com.iflytek.lab.util.rx.RxUtils;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.remote.BookApi;
import com.alnedex.hmreader.app.biz.book.detail.view.BookDetailListener;
import com.alnedex.hmreader.app.biz.book.domain.BookDetailInfo;
import com.alnedex.hmreader.app.biz.book.domain.DiscountInfo;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

/**
 * Loads a book's details (api/book/detail) together with its VIP discount (api/book/discount,
 * which may be missing) for the detail page, or for a listener.
 */
public class BookDetailPresenter extends BasePresenter<BookDetailPresenter.DetailView> {

    /**
     * May be null (no-arg constructor), in which case only the view is told.
     */
    private final BookDetailListener listener;

    public BookDetailPresenter() {
        this(null);
    }

    public BookDetailPresenter(BookDetailListener listener) {
        this.listener = listener;
    }

    public void requestDetail(String bookId) {
        DetailView view = getView();
        if (view != null) {
            view.onLoadStart();
        }
        if (listener != null) {
            listener.onLoadStart();
        }
        String userId = AppModule.getUserModule().getUserId();
        Observable<DTO<BookDetailInfo>> detail = BookApi.request("api/book/detail", false, BookDetailInfo.class,
                "bookId", bookId, "userId", userId);
        Observable<DTO<DiscountInfo>> discount = BookApi.request("api/book/discount", false, DiscountInfo.class,
                "bookId", bookId, "userId", userId);
        // zip emits only once both requests have answered. It hands on the whole detail DTO but
        // only the discount's data, whose success flag is not checked, so a discount without data
        // arrives as null.
        Observable.zip(detail, discount, new BiFunction<DTO<BookDetailInfo>, DTO<DiscountInfo>, Object[]>() {
            @Override
            public Object[] apply(DTO<BookDetailInfo> detailDTO, DTO<DiscountInfo> discountDTO) throws Exception {
                return new Object[]{detailDTO, discountDTO.data};
            }
        }).subscribe(new Consumer<Object[]>() {
            @Override
            @SuppressWarnings("unchecked")
            public void accept(Object[] result) throws Exception {
                // Index 0 is the detail DTO and index 1 is the discount, as packed by the zip
                // function above.
                onResult((DTO<BookDetailInfo>) result[0], (DiscountInfo) result[1]);
            }
        }, RxUtils.noThrow());
    }

    private void onResult(DTO<BookDetailInfo> dto, DiscountInfo discount) {
        DetailView view = getView();
        // Success needs both the success flag and non-null data; anything else is a failure.
        if (dto.success() && dto.data != null) {
            if (view != null) {
                view.onLoadSuccess(dto.data, discount);
            }
            if (listener != null) {
                listener.onDetailLoaded(dto.data, discount);
            }
        } else {
            String code = String.valueOf(dto.errorType);
            // An errorType equal to BookApi.ERROR_NETWORK gets the network failure message, and
            // any other error gets the generic one; the code is errorType in decimal text.
            String msg = dto.errorType == BookApi.ERROR_NETWORK ? "网络连接失败" : "书籍详情加载失败";
            if (view != null) {
                view.onLoadFailed(code, msg);
            }
            if (listener != null) {
                listener.onDetailFailed(new IflyException(code, msg));
            }
        }
        // Reached on both branches, so the end callbacks follow every outcome.
        if (view != null) {
            view.onLoadEnd();
        }
        if (listener != null) {
            listener.onFinished();
        }
    }

    public interface DetailView {
        void onLoadStart();

        void onLoadEnd();

        void onLoadSuccess(BookDetailInfo detail, DiscountInfo discountInfo);

        void onLoadFailed(String errCode, String errMsg);
    }
}
