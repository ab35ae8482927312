/*
 * Asks the server for a recommendation for one book and tells the attached view either that a
 * recommendation is ready or that there is none.
 */
package com.alnedex.hmreader.app.biz.book.reading.presenter;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.framework.mvp.BasePresenter;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.book.domain.BookRecommendation;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;
import com.iflytek.lab.util.StringUtils;

/**
 * 读完最后一章后的推荐页：向服务器要推荐信息（H5 页面及推荐的书）。
 */
public class RecommendPresenter extends BasePresenter<RecommendPresenter.RecommendView> {

    public interface RecommendView {
        void onRecommendationReady(BookRecommendation recommendation);

        void onNoRecommendation();
    }

    /**
     * The book must not be null, since its id is read while the request is built; bookId is added
     * to the builder's common parameters.
     */
    public void loadRecommendation(IBook book) {
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/book/recommendation"))
                .addCommonParams(true)
                .param("bookId", book.getBookId())
                .callback(new ActionCallback<BookRecommendation>() {
                    @Override
                    public void onResponse(BookRecommendation recommendation) {
                        RecommendView view = getView();
                        if (view == null) {
                            return;
                        }
                        // A recommendation counts only when it has a non-blank h5Url; a null body
                        // or a blank URL is reported as no recommendation.
                        if (recommendation != null && StringUtils.isNotBlank(recommendation.h5Url)) {
                            view.onRecommendationReady(recommendation);
                        } else {
                            view.onNoRecommendation();
                        }
                    }

                    @Override
                    public void onFailure(IflyException e) {
                        // Any failure also ends in onNoRecommendation, so an attached view always
                        // gets exactly one of the two calls.
                        RecommendView view = getView();
                        if (view != null) {
                            view.onNoRecommendation();
                        }
                    }
                }));
    }
}
