/*
 * Turns a keyword into a search URL and hands it to the view. search ignores blank keywords and
 * reports onNoNetwork when offline. Otherwise it loads the engine list, either from a static cache
 * shared by all presenters or from SearchEngineRepository on an io thread. pickEngine then chooses
 * the default engine and builds the URL. A failed or empty load is never cached, so the next
 * search fetches again, and a load error is shown to the view as onNoNetwork.
 */
package com.alnedex.hmreader.app.biz.book.search.presenter2;

import com.iflytek.lab.framework.mvp.BasePresenter;
import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.SearchEngine;
import com.alnedex.hmreader.app.biz.book.search.presenter.SearchEnginePresenter;
import com.alnedex.hmreader.app.biz.book.search.ui.WebSearchFragment;
import com.alnedex.hmreader.app.biz.book.search.website.SearchEngineRepository;
import com.alnedex.hmreader.app.biz.common.HMApp;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * des   : 发起搜索的 Presenter
 */
public class SearchPresenter extends BasePresenter<SearchPresenter.SearchView> {
    /**
     * Shared by all presenter instances and stays null until a successful, non-empty response
     * arrives. volatile lets any reading thread see the list once it has been assigned.
     */
    private static volatile List<SearchEngine> cachedEngines = null;

    private static Observable<DTO<List<SearchEngine>>> loadSearchEngines() {
        // Read once into a local so the null check and the use see the same list.
        List<SearchEngine> searchEngines = cachedEngines;
        if (searchEngines != null) {
            return Observable.just(DTO.success(searchEngines));
        } else {
            // A cache miss fetches on io and delivers on the main thread. search adds
            // observeOn(main) again, which also covers the cached path, where just() emits on the
            // subscribing thread.
            return SearchEngineRepository.fetchSearchEngines().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }
    }

    /**
     * 开始搜索
     *
     * @param keyword 搜索关键字
     * @param from    来自哪里的搜索
     */
    public void search(final String keyword, final int from, final int tabIndex) {
        if (StringUtils.isBlank(keyword)) {
            return;
        }
        // The view may be detached, so it is null-checked before every call.
        final SearchView searchView = getView();
        if (!IflyHelper.isConnectNetwork(HMApp.getApp())) {
            if (searchView != null) {
                searchView.onNoNetwork();
            }
            return;
        }
        loadSearchEngines().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<DTO<List<SearchEngine>>>() {
                                             @Override
                                             public void accept(DTO<List<SearchEngine>> response) throws Exception {
                                                 onEnginesLoaded(response);
                                             }

                                             public void onEnginesLoaded(DTO<List<SearchEngine>> response) throws Exception {
                                                 // Caches the list only when the response succeeded
                                                 // with a non-empty list.
                                                 if (response.success() && !ListUtils.isEmpty(response.data)) {
                                                     cachedEngines = response.data;
                                                 }
                                                 pickEngine(response, keyword, from);
                                             }
                                         }
                , new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onLoadError(throwable);
                    }

                    public void onLoadError(Throwable error) throws Exception {
                        // The view is read again here because it may have detached while the
                        // engines were loading.
                        SearchView searchView = getView();
                        if (searchView != null) {
                            searchView.onNoNetwork();
                        }
                    }
                });
    }

    /**
     * Returns null and skips the view when the view is gone, the load failed, the list is empty,
     * or selectDefaultEngine finds no engine.
     */
    private SearchEngine pickEngine(DTO<List<SearchEngine>> response, String keyword, int from) {
        final SearchView searchView = getView();
        if (searchView == null || !response.success() || ListUtils.isEmpty(response.data)) {
            return null;
        }
        SearchEngine defaultEngine = SearchEnginePresenter.selectDefaultEngine(response.data);
        if (defaultEngine == null) {
            return null;
        }
        String[] web = WebSearchFragment.getSearchKeywords();
        String url = null;
        if (defaultEngine.isBaidu()) {
            // When from == 1, the from parameter uses BAIDU_FROM_ID_B; any other value uses
            // BAIDU_FROM_ID_A. Engines that are not isBaidu() get a plain build without this
            // parameter.
            url = defaultEngine.buildEx(keyword, web, "from", from == 1 ? "BAIDU_FROM_ID_B" : "BAIDU_FROM_ID_A");
        } else {
            url = defaultEngine.build(keyword, web);
        }
        searchView.openSearchUrl(url, defaultEngine);
        return defaultEngine;
    }

    public interface SearchView {
        void openSearchUrl(String url, SearchEngine engine);

        void onNoNetwork();
    }
}
