/*
 * Fetches the site rules on an io thread and delivers the resulting wrapper to the attached view
 * on the main thread.
 */
package com.alnedex.hmreader.app.biz.book.search.presenter;

import com.iflytek.lab.framework.mvp.BasePresenter;
import com.iflytek.lab.util.rx.RxUtils;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.biz.book.search.bean.WebMatcherWrapper;
import com.alnedex.hmreader.app.biz.book.search.website.WebsiteRuleManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Loads the web site rules for the page parser.
 */
public class MatcherPresenter extends BasePresenter<MatcherPresenter.MatcherCallback> {

    public void loadMatcher() {
        WebsiteRuleManager.fetchRules().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DTO<WebMatcherWrapper>>() {
                    @Override
                    public void accept(DTO<WebMatcherWrapper> dto) throws Exception {
                        MatcherCallback view = getView();
                        // With no view attached, the result is dropped.
                        if (view != null) {
                            // dto.data is handed over as is, possibly null, without checking
                            // whether the request succeeded.
                            view.onMatcherLoaded(dto.data);
                        }
                    }
                }, RxUtils.noThrow());
    }

    public interface MatcherCallback {
        void onMatcherLoaded(WebMatcherWrapper wrapper);
    }
}
