/*
 * Loads a book's catalog through the repository chosen for that book, moves to the main thread,
 * and reports either the catalog or a failure to the attached view.
 */
package com.alnedex.hmreader.app.biz.book.reading.presenter;

import android.annotation.SuppressLint;

import com.iflytek.lab.framework.mvp.BasePresenter;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.ICatalog;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.CatalogRepository;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

/**
 * 加载书籍目录（缓存或服务器）并交给界面。
 */
public class CatalogPresenter extends BasePresenter<CatalogPresenter.CatalogView> {

    public interface CatalogView {
        void onCatalogLoaded(ICatalog catalog);

        void onCatalogFailed();
    }

    @SuppressLint("CheckResult")
    public void requestCatalog(IBook book) {
        // The subscription is not kept, so it is not cancelled when the view detaches; each
        // handler checks getView() for null instead.
        CatalogRepository.with(book).loadCatalog(book)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DTO<ICatalog>>() {
                    @Override
                    public void accept(DTO<ICatalog> dto) throws Exception {
                        CatalogView view = getView();
                        if (view == null) {
                            return;
                        }
                        // A response that is not successful, or that carries no data, counts as a
                        // failure, the same as an error in the stream.
                        if (dto.success() && dto.data != null) {
                            view.onCatalogLoaded(dto.data);
                        } else {
                            view.onCatalogFailed();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        CatalogView view = getView();
                        if (view != null) {
                            view.onCatalogFailed();
                        }
                    }
                });
    }
}
