/*
 * Loads the list of search engines on an IO thread and delivers it on the Android main thread. The
 * view then gets both the list and the engine to preselect. The preselected engine is the entry
 * whose id matches the id stored in ConfigPrefs, or the first entry when there is no match. An
 * empty result and a failed request both fall back to the repository's built-in default list. The
 * view is looked up only when the result arrives, so nothing is shown if it has been detached by
 * then.
 */
package com.alnedex.hmreader.app.biz.book.search.presenter;

import android.text.TextUtils;

import com.iflytek.lab.framework.mvp.BasePresenter;
import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.SearchEngine;
import com.alnedex.hmreader.app.biz.book.search.website.SearchEngineRepository;
import com.alnedex.hmreader.app.biz.config.ConfigPrefs;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/***
 * 搜索网站Presenter
 */
public class SearchEnginePresenter extends BasePresenter<SearchEnginePresenter.SearchEngineView> {

    /***
     * 加载搜索引擎
     */
    public void loadSearchEngines() {
        requestSearchEngines()
                .subscribe(new Consumer<DTO<List<SearchEngine>>>() {
                    @Override
                    public void accept(DTO<List<SearchEngine>> dto) throws Exception {
                        // getView() is read at delivery time; a detached view makes the whole
                        // result a no-op.
                        SearchEngineView view = getView();
                        if (view != null) {
                            if (ListUtils.isEmpty(dto.data)) {
                                // A null or empty payload is replaced by the built-in defaults
                                // before the preselected engine is chosen.
                                dto.data = SearchEngineRepository.getDefaultSearchEngines();
                            }
                            String defaultEngineId = ConfigPrefs.getDefaultSearchEngine();
                            //处理默认搜索引擎
                            SearchEngine defaultEngine = selectDefaultEngine(dto.data);
                            // This block redoes the choice from selectDefaultEngine. A matching id
                            // overrides it, a blank id takes entry 0, and an id with no match
                            // leaves selectDefaultEngine's first-entry result in place.
                            if (ListUtils.isNotEmpty(dto.data)) {
                                if (StringUtils.isNotBlank(defaultEngineId)) {
                                    for (SearchEngine engine : dto.data) {
                                        if (TextUtils.equals(defaultEngineId, engine.id)) {
                                            defaultEngine = engine;
                                            break;
                                        }
                                    }
                                } else {
                                    defaultEngine = dto.data.get(0);
                                }
                            }
                            view.showSearchEngines(dto.data, defaultEngine);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        SearchEngineView view = getView();
                        if (view != null) {
                            // On any request error, the built-in defaults are shown with the same
                            // preselection rule.
                            List<SearchEngine> defEngines = SearchEngineRepository.getDefaultSearchEngines();
                            SearchEngine defaultEngine = selectDefaultEngine(defEngines);
                            view.showSearchEngines(defEngines, defaultEngine);
                        }
                    }
                });
    }


    /***
     * 请求搜索引擎
     */
    private static Observable<DTO<List<SearchEngine>>> requestSearchEngines() {
        // Fetching runs on the IO pool, and the result is observed on the main thread so the
        // consumers can touch the view directly.
        return SearchEngineRepository.fetchSearchEngines()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Returns the first entry whose id equals the stored id, or else entry 0. It returns null only
     * for a null or empty list. Example: stored id "b" with [a, b] gives b, stored id "z" gives a,
     * and a blank stored id also gives a.
     */
    public static SearchEngine selectDefaultEngine(List<SearchEngine> data) {
        String defaultEngineId = ConfigPrefs.getDefaultSearchEngine();
        //处理默认搜索引擎
        SearchEngine defaultEngine = null;
        if (ListUtils.isNotEmpty(data)) {
            if (StringUtils.isNotBlank(defaultEngineId)) {
                for (SearchEngine engine : data) {
                    if (TextUtils.equals(defaultEngineId, engine.id)) {
                        return engine;
                    }
                }
            }
            defaultEngine = data.get(0);
        }
        return defaultEngine;
    }

    public interface SearchEngineView {
        void showSearchEngines(List<SearchEngine> engines, SearchEngine defaultEngine);
    }

}
